/*
 * Carries the affected participant to added and removed handlers.
 */
package com.dormevio.android.rtp;

public class RtpParticipantEventArgs {
    public RtpParticipant RtpParticipant;
    public RtpParticipantEventArgs(RtpParticipant args)
    {
        RtpParticipant = args;
    }
}
