/*
 * Callback raised with the session and the stream that was removed.
 */
package com.dormevio.android.rtp;

public interface RtpStreamRemovedEventHandler{
    void onRtpStreamRemoved(RtpSession sender, RtpStreamEventArgs args);
}
