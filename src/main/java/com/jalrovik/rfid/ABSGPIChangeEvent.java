package com.jalrovik.rfid;

/**
 * A change of a general purpose input of a reader: the port and its new state.
 */
public class ABSGPIChangeEvent {

    private final int port;
    private final boolean state;

    public ABSGPIChangeEvent(int port, boolean state) {
        this.port = port;
        this.state = state;
    }

    public int getPort() {
        return port;
    }

    public boolean getState() {
        return state;
    }

    @Override
    public String toString() {
        return "GPI " + port + (state ? " high" : " low");
    }
}
