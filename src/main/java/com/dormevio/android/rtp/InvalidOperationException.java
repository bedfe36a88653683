package com.dormevio.android.rtp;

/**
 * The object is not in a state that allows the call.
 * Unchecked, so throwing it needs no throws clause.
 */
public class InvalidOperationException extends RuntimeException {
    public InvalidOperationException(String message) {
        super(message);
    }
}
