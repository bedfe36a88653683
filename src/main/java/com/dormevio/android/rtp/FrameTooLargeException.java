package com.dormevio.android.rtp;

/**
 * A frame needs more packets than the pool may grow to.
 * Unchecked, so throwing it needs no throws clause.
 */
public class FrameTooLargeException extends RuntimeException {
    public FrameTooLargeException() {
    }
}
