package com.dormevio.android.rtp;

/**
 * A read needs more bytes than the buffer holds.
 * Unchecked, so throwing it needs no throws clause.
 */
public class InsufficientDataException extends RuntimeException {
    public InsufficientDataException(String message) {
        super(message);
    }
}
