package com.jalrovik;

import static org.assertj.core.api.Assertions.assertThat;

import com.jalrovik.uhf.ReaderConsoleSSH;

import org.junit.jupiter.api.Test;

class ReaderConsoleSSHTest {

    @Test
    void unreachableConsoleGivesMinusOneAndNoException() {
        assertThat(ReaderConsoleSSH.clearReaderSession("127.0.0.9")).isEqualTo(ReaderConsoleSSH.COULD_NOT_CLEAR_CONNECTION);
        assertThat(ReaderConsoleSSH.executeCommand("127.0.0.9", ReaderConsoleSSH.SHOW_RFID_LLRP_CAPABILITIES).getStatus())
                .isEqualTo(ReaderConsoleSSH.EXCEPTION_OCCURRED_WHILE_CONNECTING_TO_READER_CONSOLE_SSH);
    }
}
