package com.dormevio.android.rtp;

/**
 * A packet's timestamp differs from the frame it was given to.
 * Unchecked, so throwing it needs no throws clause.
 */
public class IncorrectTimestampException extends RuntimeException {
    public IncorrectTimestampException() {
    }
}
