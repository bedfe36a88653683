/*
 * Keeps one registered handler for each of four RTP events: stream added, participant added,
 * participant removed and stream removed. The handlers live in static fields, so one registration
 * is shared by the whole process rather than held per session or object.
 */
package com.dormevio.android.rtp;

public class RtpEvents
{
    /**
     * Each field holds a single handler, so calling its setter again replaces the previous one
     * instead of adding a second listener.
     */
    private static RtpStreamAddedEventHandler rtpStreamAddedEventHandler;
    private static RtpParticipantAddedEventHandler rtpParticipantAddedEventHandler;
    private static RtpParticipantRemovedEventHandler rtpParticipantRemovedEventHandler;
    private static RtpStreamRemovedEventHandler rtpStreamRemovedEventHandler;

    /**
     * Returns null until the matching setter has been called.
     */
    public static RtpStreamAddedEventHandler getRtpStreamAddedEventHandler() {
        return rtpStreamAddedEventHandler;
    }

    public static void setRtpStreamAddedEventHandler(RtpStreamAddedEventHandler rtpStreamAddedEventHandler) {
        RtpEvents.rtpStreamAddedEventHandler = rtpStreamAddedEventHandler;
    }

    public static RtpParticipantAddedEventHandler getRtpParticipantAddedEventHandler() {
        return rtpParticipantAddedEventHandler;
    }

    public static void setRtpParticipantAddedEventHandler(RtpParticipantAddedEventHandler rtpParticipantAddedEventHandler) {
        RtpEvents.rtpParticipantAddedEventHandler = rtpParticipantAddedEventHandler;
    }

    public static RtpParticipantRemovedEventHandler getRtpParticipantRemovedEventHandler() {
        return rtpParticipantRemovedEventHandler;
    }

    public static void setRtpParticipantRemovedEventHandler(RtpParticipantRemovedEventHandler rtpParticipantRemovedEventHandler) {
        RtpEvents.rtpParticipantRemovedEventHandler = rtpParticipantRemovedEventHandler;
    }

    public static RtpStreamRemovedEventHandler getRtpStreamRemovedEventHandler() {
        return rtpStreamRemovedEventHandler;
    }

    public static void setRtpStreamRemovedEventHandler(RtpStreamRemovedEventHandler rtpStreamRemovedEventHandler) {
        RtpEvents.rtpStreamRemovedEventHandler = rtpStreamRemovedEventHandler;
    }
}
