package com.dormevio.android.rtp;

/**
 * Notified by the stream after the first complete frame of a stream.
 */
public interface FirstFrameReceivedEventHandler {
    void onFirstFrameReceived(RtpStream rtpStream, EventArgs e);
}
