package com.dormevio.android.rtp;

/**
 * Notified by the stream when frames arrive again after a data-stopped gap.
 */
public interface DataStartedEventHandler {
    void onDataStarted(RtpStream rtpStream, EventArgs e);
}
