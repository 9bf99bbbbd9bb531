package com.jalrovik;

import static org.assertj.core.api.Assertions.assertThat;

import com.jalrovik.uhf.UhfServerManager;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.test.context.TestExecutionListeners;
import org.springframework.test.context.support.DependencyInjectionTestExecutionListener;
import org.springframework.test.context.support.DirtiesContextTestExecutionListener;

import standin.reader.ReaderStandIn;

/**
 * The context closed as the program closes it, which runs ShutdownHandler.onDestroy. Surefire runs
 * each test class in a JVM of its own, so the singletons shut down here serve no other test. Only
 * listeners that need no open context run around the test; the closed context is dropped after it.
 */
@DirtiesContext
@TestExecutionListeners({DependencyInjectionTestExecutionListener.class, DirtiesContextTestExecutionListener.class})
@ExtendWith(OutputCaptureExtension.class)
class ShutdownJobTest extends ConcentratorContextTest {

    @Autowired
    private ConfigurableApplicationContext context;

    @Test
    void closingTheContextSwitchesTheLightsOffDisconnectsTheReadersAndClosesTheLocalDatabase(CapturedOutput output) throws Exception {
        await("both readers lit", () -> readerA.getGpoWrites().contains("GPO 3 (green) on") && readerB.getGpoWrites().contains("GPO 3 (green) on"));

        context.close();

        assertThat(UhfServerManager.getInstance().isOffline()).isTrue();
        assertThat(UhfServerManager.getInstance().getMultiReaders()).isEmpty();
        for (ReaderStandIn reader : List.of(readerA, readerB)) {
            assertThat(reader.getGpoWrites()).contains("GPO 1 (red) off", "GPO 2 (yellow) off", "GPO 3 (green) off");
        }
        assertThat(output.getOut()).contains("UHF Concentrator application stopped.");
        await("the readers disconnected and the local database closed", () -> output.getOut().contains("[reader " + READER_A + "] client disconnected")
                && output.getOut().contains("[reader " + READER_B + "] client disconnected") && output.getOut().contains("Local database closed"));
    }
}
