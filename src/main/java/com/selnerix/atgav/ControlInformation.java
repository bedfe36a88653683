/*
 * Carries the control channel's port, a second port and its receive and connect timeouts, all set
 * once in the constructor and never changed. ControlChannel reads the port and both timeouts
 * through the getters, turning each timeout into milliseconds for its socket.
 */
package com.selnerix.atgav;

import java.io.Serializable;

/**
 * Where and how long to wait for the session's control channel. Serializable so it can travel
 * inside VideoSession.
 */
public class ControlInformation implements Serializable {
    private final int port;
    private final int mPort;
    /**
     * Whole seconds: ControlChannel multiplies by 1000, so 20 here waits 20000 ms, and 0 lets the
     * socket wait without limit.
     */
    private final int receiveTimeOutInSeconds;
    private final int connectTimeOutInSeconds;

    public ControlInformation(int port, int mPort, int receiveTimeOutInSeconds, int connectTimeOutInSeconds) {
        this.port = port;
        this.mPort = mPort;
        this.receiveTimeOutInSeconds = receiveTimeOutInSeconds;
        this.connectTimeOutInSeconds = connectTimeOutInSeconds;
    }

    public int getPort() {
        return port;
    }

    public int getReceiveTimeOutInSeconds() {
        return receiveTimeOutInSeconds;
    }

    public int getConnectTimeOutInSeconds() {
        return connectTimeOutInSeconds;
    }

    @Override
    public String toString() {
        return "ControlInformation{" +
                "port=" + port +
                ", mPort=" + mPort +
                ", receiveTimeOutInSeconds=" + receiveTimeOutInSeconds +
                ", connectTimeOutInSeconds=" + connectTimeOutInSeconds +
                '}';
    }
}
