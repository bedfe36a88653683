package com.dormevio.android.rtp;

/**
 * An RTCP packet already holds the 31 items its five-bit count allows.
 * Unchecked, so throwing it needs no throws clause.
 */
public class InsufficientItemSpaceException extends RuntimeException {
    public InsufficientItemSpaceException(String message) {
        super(message);
    }
}
