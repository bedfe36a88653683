package com.selnerix.atgav;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * A TCP connection to the session host on the control port. onConnect runs once connected. If the
 * connection cannot be made within the connect timeout, nothing arrives within the receive
 * timeout, or the connection is lost, onTimeout runs instead. Both run on the channel's thread.
 */
public class ControlChannel {
    private static final String TAG = "ControlChannel";

    private final ControlInformation controlInformation;
    private final InetAddress host;
    private final Runnable onConnect;
    private final Runnable onTimeout;
    private final Socket socket = new Socket();
    private volatile boolean stopRequested = false;

    public ControlChannel(ControlInformation controlInformation, InetAddress host, Runnable onConnect, Runnable onTimeout) {
        this.controlInformation = controlInformation;
        this.host = host;
        this.onConnect = onConnect;
        this.onTimeout = onTimeout;
    }

    public synchronized void start() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                receiveLoop();
            }
        }, "controlChannel");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Closing the socket ends a pending connect or read; no timeout is reported after this.
     */
    public synchronized void stop() {
        stopRequested = true;
        try {
            socket.close();
        } catch (IOException e) {
            Log.e(TAG, "Error closing control channel", e);
        }
    }

    private void receiveLoop() {
        try {
            socket.connect(new InetSocketAddress(host, controlInformation.getPort()),
                    controlInformation.getConnectTimeOutInSeconds() * 1000);
            socket.setSoTimeout(controlInformation.getReceiveTimeOutInSeconds() * 1000);
            Log.i(TAG, "Connected to " + socket.getRemoteSocketAddress());
            onConnect.run();

            // Whatever the host sends keeps the channel alive; the content is not used.
            InputStream input = socket.getInputStream();
            byte[] buffer = new byte[1024];
            while (!stopRequested && input.read(buffer) >= 0) {
            }
            Log.i(TAG, "Control channel closed by host");
        } catch (IOException e) {
            Log.w(TAG, "Control channel failed: " + e);
        }
        if (!stopRequested) {
            onTimeout.run();
        }
    }
}
