package com.dormevio.android.rtp;

/**
 * Notified by the stream with every complete frame, on a worker thread.
 */
public interface FrameReceivedEventHandler {
    void onFrameReceived(RtpStream rtpStream, FrameReceivedEventArgs e);
}
