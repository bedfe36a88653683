package com.dormevio.android.rtp;

/**
 * RTP payload types in the seven-bit PT field. Both media types sit in the dynamic range
 * (96..127) of RFC 3551; FEC has a dynamic number of its own. getValue is what goes on the wire
 * and into the "PT" private extension.
 */
public enum PayloadType {
    dynamicAudio((byte) 96),
    dynamicVideo((byte) 97),
    FEC((byte) 127);

    private final byte value;

    PayloadType(byte value) {
        this.value = value;
    }

    public byte getValue() {
        return value;
    }

    /**
     * Returns null for a number that is not listed here.
     */
    public static PayloadType fromByte(byte value) {
        for (PayloadType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        return null;
    }
}
