package com.jalrovik;

import static org.junit.jupiter.api.Assertions.fail;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.mock.mockito.MockBean;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

import standin.appserver.AppServerStandIn;
import standin.reader.ReaderStandIn;

/**
 * The concentrator started as the program starts it, against the server stand-in and two reader
 * stand-ins: reader A (workstation 21, sub-batches of 2 tags or 4 s) and reader B (workstation
 * 22, SpeedWayConnect on 443). The error shutdown is a mock, so that a test can see it asked for.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = "spring.datasource.url=jdbc:h2:mem:concentrator;DB_CLOSE_DELAY=-1;DB_CLOSE_ON_EXIT=FALSE")
abstract class ConcentratorContextTest {

    static final String READER_A = "127.0.0.3";
    static final String READER_B = "127.0.0.4";
    static final int LLRP_PORT = 15084;

    static AppServerStandIn appServer;
    static ReaderStandIn readerA;
    static ReaderStandIn readerB;

    @MockBean
    ApplicationShutdown applicationShutdown;

    @BeforeAll
    static void startStandIns() throws Exception {
        appServer = new AppServerStandIn(resource("appserver-test.json"));
        appServer.start();
        readerA = startReader(READER_A, false);
        readerB = startReader(READER_B, true);
    }

    @AfterAll
    static void stopStandIns() {
        readerA.stop();
        readerB.stop();
        appServer.stop();
    }

    @DynamicPropertySource
    static void appServerPort(DynamicPropertyRegistry registry) {
        // The supplier is read when the context resolves the property, after startStandIns has
        // started the server.
        registry.add("abs.applicationserver.restEndpoint.port", () -> appServer.getPort());
    }

    static Path resource(String name) throws Exception {
        // A missing resource makes getResource return null, and this line then throws
        // NullPointerException.
        return Paths.get(ConcentratorContextTest.class.getResource("/" + name).toURI());
    }

    static ReaderStandIn startReader(String ip, boolean speedwayConnect) throws Exception {
        Properties settings = new Properties();
        // The model name and serial number carry the address, so the two readers report different
        // identities.
        settings.setProperty("model.name", "Speedway R420 " + ip);
        settings.setProperty("firmware.version", "5.14.0.240");
        settings.setProperty("software.version", "5.14.0.240");
        settings.setProperty("serial.number", "SN-" + ip);
        settings.setProperty("fpga.version", "1.3.4");
        settings.setProperty("pcba.version", "220-004-000");
        settings.setProperty("speedwayconnect", String.valueOf(speedwayConnect));
        settings.setProperty("report.period.ms", "200");
        settings.setProperty("console.user", "root");
        settings.setProperty("console.password", "impinj");
        ReaderStandIn reader = new ReaderStandIn(ip, LLRP_PORT, settings, null);
        reader.start();
        return reader;
    }

    static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // Polls every 50 ms for up to 60 s; fail throws, so a condition still false at the
        // deadline ends the test with the given description.
        long end = System.currentTimeMillis() + 60_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }
}
