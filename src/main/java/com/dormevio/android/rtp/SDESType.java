package com.dormevio.android.rtp;

/**
 * SDES item types of RFC 3550. Declared in wire-value order, so ordinal() equals value():
 * SdesData indexes values() by the type byte.
 */
public enum SDESType {
    END,
    CNAME,
    NAME,
    EMAIL,
    PHONE,
    LOC,
    TOOL,
    NOTE,
    PRIV;

    public byte value() {
        return (byte) ordinal();
    }
}
