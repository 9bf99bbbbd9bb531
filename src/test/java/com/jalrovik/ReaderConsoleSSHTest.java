package com.jalrovik;

import static org.assertj.core.api.Assertions.assertThat;

import com.jalrovik.constants.Constants;
import com.jalrovik.uhf.ReaderConsoleSSH;
import com.jalrovik.util.Utils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;

import standin.reader.ReaderStandIn;

class ReaderConsoleSSHTest {

    @Test
    void unreachableConsoleGivesMinusOneAndNoException() {
        assertThat(ReaderConsoleSSH.clearReaderSession("127.0.0.9")).isEqualTo(ReaderConsoleSSH.COULD_NOT_CLEAR_CONNECTION);
        assertThat(ReaderConsoleSSH.executeCommand("127.0.0.9", ReaderConsoleSSH.SHOW_RFID_LLRP_CAPABILITIES).getStatus())
                .isEqualTo(ReaderConsoleSSH.EXCEPTION_OCCURRED_WHILE_CONNECTING_TO_READER_CONSOLE_SSH);
    }

    @Test
    void theConsoleAccountOfTheSettingsLogsIn() throws Exception {
        Properties settings = new Properties();
        settings.setProperty("console.user", "operator");
        settings.setProperty("console.password", "changed-on-site");
        ReaderStandIn reader = new ReaderStandIn("127.0.0.5", 15084, settings, null);
        Path properties = Paths.get(Constants.APPLICATION_PROPERTIES_FILEPATH);
        // The lines are kept so the finally block can put back the properties file, which other
        // tests read too.
        List<String> original = Files.readAllLines(properties);
        reader.start();
        try {
            Utils.replaceTextInFile(Map.of(ReaderConsoleSSH.USER_PROPERTY + "=", ReaderConsoleSSH.USER_PROPERTY + "=operator",
                    ReaderConsoleSSH.PASSWORD_PROPERTY + "=", ReaderConsoleSSH.PASSWORD_PROPERTY + "=changed-on-site"), properties.toString());

            assertThat(ReaderConsoleSSH.clearReaderSession("127.0.0.5")).isEqualTo(ReaderConsoleSSH.LLRP_CONN_DOES_NOT_EXIST);
        } finally {
            Files.write(properties, original);
            reader.stop();
        }
    }
}
