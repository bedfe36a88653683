package com.dormevio.android.rtp;

/**
 * A compound RTCP packet that breaks the compound rules.
 * Unchecked, so throwing it needs no throws clause.
 */
public class CompoundPacketException extends RuntimeException {
    public CompoundPacketException(String message) {
        super(message);
    }
}
