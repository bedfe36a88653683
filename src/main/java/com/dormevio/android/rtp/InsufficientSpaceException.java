package com.dormevio.android.rtp;

/**
 * A write needs more room than the buffer has left.
 * Unchecked, so throwing it needs no throws clause.
 */
public class InsufficientSpaceException extends RuntimeException {
    public InsufficientSpaceException(String message) {
        super(message);
    }
}
