/*
 * Callback raised with the session when a participant is removed.
 */
package com.dormevio.android.rtp;

public interface RtpParticipantRemovedEventHandler {
        public abstract void onRtpParticipantRemoved(RtpSession rtpSession, RtpParticipantEventArgs e);
    }
