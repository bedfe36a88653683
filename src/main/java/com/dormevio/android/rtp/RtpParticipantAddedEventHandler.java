/*
 * Callback raised with the session when a participant is added.
 */
package com.dormevio.android.rtp;

public interface RtpParticipantAddedEventHandler {
        public abstract void onRtpParticipantAdded(RtpSession rtpSession, RtpParticipantEventArgs e);
    }
