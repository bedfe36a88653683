/*
 * Serializable description of one session: where to send RTP, the visit id, test and role flags,
 * MTU, timeout, encoder settings and control channel data. Its methods derive participant and
 * stream names and role-dependent values from those flags.
 */
package com.selnerix.atgav;

import java.io.Serializable;
import java.net.InetSocketAddress;

public class VideoSession implements Serializable {

    private final InetSocketAddress destination;
    private final int visitId;
    private final boolean isTest;
    private final boolean joinAsInmate;
    private final int mtu;
    private final int sessionTimeOutMs;
    private final VideoEncoderConfiguration videoEncoderConfiguration;
    private final ControlInformation controlInformation;

    public VideoSession(InetSocketAddress destination,
                        int visitId,
                        boolean isTest,
                        boolean joinAsInmate,
                        int mtu,
                        int sessionTimeOutMs,
                        VideoEncoderConfiguration videoEncoderConfiguration,
                        ControlInformation controlInformation) {
        this.destination = destination;
        this.visitId = visitId;
        this.isTest = isTest;
        this.joinAsInmate = joinAsInmate;
        this.mtu = mtu;
        this.sessionTimeOutMs = sessionTimeOutMs;
        this.videoEncoderConfiguration = videoEncoderConfiguration;
        this.controlInformation = controlInformation;
    }

    public VideoEncoderConfiguration getVideoEncoderConfiguration() {
        return videoEncoderConfiguration;
    }

    public int getMtu() {
        return mtu;
    }

    public ControlInformation getControlInformation() {
        return controlInformation;
    }

    @Override
    public String toString() {
        // Leaves out the control information.
        return "VideoSession{" +
                "destination=" + destination +
                ", visitId=" + visitId +
                ", isTest=" + isTest +
                ", joinAsInmate=" + joinAsInmate +
                ", mtu=" + mtu +
                ", sessionTimeOutMs=" + sessionTimeOutMs +
                ", videoEncoderConfiguration=" + videoEncoderConfiguration +
                '}';
    }

    /**
     * Chooses the name by joinAsInmate alone; for visitId 42 it gives VISTR_42 or OFNDR_42.
     */
    public String localParticipantCName() {
        if (joinAsInmate) {
            return getInmateCName();
        }
        return getVisitorCName();
    }

    public long getNoDataReceiveTimeout() {
        if (isTest) {
            return 30000;
        }
        return -1;
    }

    public int getFrameSize() {
        // Only a test session joined as visitor gets 960; VideoSessionManager builds AudioReceiver
        // with this value.
        if (isTest && ! joinAsInmate) {
            return 960;
        }

        return 1920;
    }

    public int getSessionTimeOutMs() {
        return sessionTimeOutMs;
    }

    private static final String whatAudio = "AUD";
    private static final String whatVideo = "VID";

    private static final String whoVisitorPrefix = "VISTR";
    private static final String whoInmatePrefix = "OFNDR";
    private static final String whoCheckPrefix = "FIXME";

    /**
     * Both names join a role prefix and the visit id with an underscore.
     */
    private String getInmateCName() {
        return whoInmatePrefix + "_" + visitId;
    }

    private String getVisitorCName() {
        return whoVisitorPrefix + "_" + visitId;
    }

    public String getLiveAudioStreamName() {
        // Unlike localParticipantCName, a test session always uses the visitor name here: with
        // isTest and joinAsInmate both true and visitId 42, the participant is OFNDR_42 but the
        // stream is VISTR_42_AUD.
        if (!isTest && joinAsInmate) {
            return getInmateCName() + "_" + whatAudio;
        }
        return getVisitorCName() + "_" + whatAudio;
    }

    public String getLiveVideoStreamName() {
        // Same rule as the audio name; the example above gives VISTR_42_VID.
        if (!isTest && joinAsInmate) {
            return getInmateCName() + "_" + whatVideo;
        }
        return getVisitorCName() + "_" + whatVideo;
    }

    public boolean isTest() {
        return isTest;
    }

    public InetSocketAddress getDestination() {
        return destination;
    }
}
