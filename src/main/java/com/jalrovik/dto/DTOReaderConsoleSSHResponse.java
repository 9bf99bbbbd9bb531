package com.jalrovik.dto;

/**
 * Output and exit status of a command run on a reader's console.
 */
public class DTOReaderConsoleSSHResponse {

    private int status;
    private String message;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
