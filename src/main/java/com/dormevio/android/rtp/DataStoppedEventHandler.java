package com.dormevio.android.rtp;

/**
 * Notified by the stream when nextFrame times out waiting for a frame.
 */
public interface DataStoppedEventHandler {
    void onDataStopped(RtpStream rtpStream, EventArgs e);
}
