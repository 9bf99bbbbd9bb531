/*
 * Holds one reader's address, port, workstation description and status; the console header finds
 * an entry by address and port and changes only its status.
 */
package com.jalrovik.http;

/**
 * Connection status of one configured UHF reader, as the console header shows it.
 */
public class UhfStatusInfo {

    public enum Status {
        NOT_CONNECTED, CONNECTED, DISCONNECTED
    }

    /**
     * Must be set before the entry takes status updates, since the header's lookup calls equals on
     * it.
     */
    private String ip;
    private int port;
    private String workstationDescription;
    /**
     * Volatile so a status set on one thread is seen by threads reading it; null until first set.
     */
    private volatile Status readerStatus;

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setWorkstationDescription(String workstationDescription) {
        this.workstationDescription = workstationDescription;
    }

    public Status getReaderStatus() {
        return readerStatus;
    }

    public void setReaderStatus(Status readerStatus) {
        this.readerStatus = readerStatus;
    }

    @Override
    public String toString() {
        return "UhfStatusInfo[" + ip + ":" + port + ", " + workstationDescription + ", " + readerStatus + "]";
    }
}
