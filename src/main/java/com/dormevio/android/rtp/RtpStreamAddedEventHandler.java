/*
 * Callback raised with the session and the stream that was added.
 */
package com.dormevio.android.rtp;

public interface RtpStreamAddedEventHandler{
    void onRtpStreamAdded(RtpSession sender, RtpStreamEventArgs args);
}
