package com.jalrovik.dto;

/**
 * The server's plain answer: a message saying what it did.
 */
public class RestBasicResponseDTO {

    private String message;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return "RestBasicResponseDTO[message=" + message + "]";
    }
}
