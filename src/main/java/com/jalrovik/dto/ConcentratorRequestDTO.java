package com.jalrovik.dto;

/**
 * Request naming a concentrator (or, for the licence call, a plant) by its code, with the host and
 * port this concentrator runs on.
 */
public class ConcentratorRequestDTO {

    private final String code;
    private final String hostName;
    private final int port;

    public ConcentratorRequestDTO(String code, String hostName, int port) {
        this.code = code;
        this.hostName = hostName;
        this.port = port;
    }

    public String getCode() {
        return code;
    }

    public String getHostName() {
        return hostName;
    }

    public int getPort() {
        return port;
    }

    @Override
    public String toString() {
        return "ConcentratorRequestDTO[code=" + code + ", hostName=" + hostName + ", port=" + port + "]";
    }
}
