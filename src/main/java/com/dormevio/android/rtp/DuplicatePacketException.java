package com.dormevio.android.rtp;

/**
 * A frame was given a packet for an index it already holds.
 * Unchecked, so throwing it needs no throws clause.
 */
public class DuplicatePacketException extends RuntimeException {
    public DuplicatePacketException() {
    }
}
