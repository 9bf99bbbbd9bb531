package com.jalrovik;

import static org.assertj.core.api.Assertions.assertThat;

import com.jalrovik.constants.Constants;
import com.jalrovik.healthcheck.SystemHealthCheck;
import com.jalrovik.http.UhfConsoleHeaderInfo;
import com.jalrovik.uhf.ReaderConsoleSSH;
import com.jalrovik.uhf.UhfServerManager;
import com.jalrovik.util.SpeedWayConnectCheckerRunnable;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

class ReaderConsoleJobTest extends ConcentratorContextTest {

    @Test
    void healthReportListsEveryReaderWithTheVersionsReadFromItsConsole() throws Exception {
        // Writes the report as a file into Constants.LOG_FOLDER, where the next lines look for it.
        SystemHealthCheck.createSystemHealthCheck(UhfServerManager.getInstance().getMultiReaders());

        Path report;
        // Files.list keeps a directory handle open until the stream is closed, hence the
        // try-with-resources.
        try (Stream<Path> logs = Files.list(Paths.get(Constants.LOG_FOLDER))) {
            // Reports from earlier runs can stay in the folder, so the newest by last-modified
            // time is taken; orElseThrow fails the test when no report with this prefix was
            // written.
            report = logs.filter(path -> path.getFileName().toString().startsWith(Constants.SYSTEM_HEALTH_CHECK_FILENAME + "_UHFC01_"))
                    .max(Comparator.comparing(path -> path.toFile().lastModified())).orElseThrow();
        }
        String content = Files.readString(report);
        assertThat(content).contains("System Information", "Operating System", "Processors", "Memory", "Local Storage", "RFID Readers");
        // Model name and serial number end in the reader's own address, which ties each block of
        // the report to the reader it names.
        assertThat(content).contains("->" + READER_A, "  |- Model name: Speedway R420 " + READER_A, "  |- Serial number: SN-" + READER_A,
                "->" + READER_B, "  |- Model name: Speedway R420 " + READER_B, "  |- PCBA Version: 220-004-000");
        assertThat(readerA.getConsoleCommands()).contains(ReaderConsoleSSH.SHOW_RFID_LLRP_CAPABILITIES);
        // Both addresses must have been added to the known hosts file by the console connections
        // the report needed.
        assertThat(Files.readString(Paths.get(ReaderConsoleSSH.KNOWN_HOSTS_FILEPATH))).contains(READER_A, READER_B);
    }

    @Test
    void speedWayConnectIsDetectedOnTheReaderAcceptingConnectionsOn443() {
        // Runs the checker once on the test thread, so its result is in place when run returns.
        new SpeedWayConnectCheckerRunnable().run();

        // Only reader B is expected, as the one the test name says accepts connections on port
        // 443.
        assertThat(UhfConsoleHeaderInfo.getInstance().getSpeedWayConnectReaderIp()).isEqualTo(READER_B);
    }

    @Test
    void llrpSessionIsClearedOnTheConsoleAfterMoreThanThreeFailedReconnectsAndReadingResumes() throws Exception {
        readerA.setHeld(true);
        // Polls until the clear-session command shows up among the commands reader A's console
        // received.
        await("the session cleared on the console", () -> readerA.getConsoleCommands().contains(ReaderConsoleSSH.CLEAR_SESSION_COMMAND));
        readerA.setHeld(false);
        // A status 1 line after the first status -1 line means the reader was reported connected
        // again. With events [status 1 at 0, status -1 at 4], 0 > 4 fails. Once a status 1 lands
        // at 9, 9 > 4 passes. If status -1 was never logged, indexOf gives -1 and any status 1
        // passes.
        await("reader A connected again", () -> appServer.getEvents().lastIndexOf("reader configurations [201] status 1")
                > appServer.getEvents().indexOf("reader configurations [201] status -1"));
    }
}
