package com.dormevio.android.rtp;

/**
 * Changes packets in place: senders encode each packet before it is sent, streams decode each
 * packet as it is received.
 */
public interface PacketTransform {
    void encode(RtpPacket packet);

    void decode(RtpPacket packet);
}
