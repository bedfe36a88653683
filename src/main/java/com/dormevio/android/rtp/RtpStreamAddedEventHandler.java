package com.dormevio.android.rtp;

/**
 * Receives the session that raised the event and the added stream.
 */
public interface RtpStreamAddedEventHandler{
    void onRtpStreamAddedEventHandler(RtpSession sender, RtpStreamEventArgs args);
}
