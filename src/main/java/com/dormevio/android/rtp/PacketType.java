package com.dormevio.android.rtp;

/**
 * RTCP packet types of RFC 3550. The wire numbers are above 127, so getValue returns them as the
 * signed byte that RtcpHeader stores: SR 200 is (byte) 200.
 */
public enum PacketType {
    SR(200),
    RR(201),
    SDES(202),
    BYE(203),
    APP(204);

    private final byte value;

    PacketType(int value) {
        this.value = (byte) value;
    }

    public byte getValue() {
        return value;
    }
}
