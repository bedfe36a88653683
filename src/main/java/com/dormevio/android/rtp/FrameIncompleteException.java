package com.dormevio.android.rtp;

/**
 * The frame's data was asked for before all its packets arrived.
 * Unchecked, so throwing it needs no throws clause.
 */
public class FrameIncompleteException extends RuntimeException {
    public FrameIncompleteException() {
    }
}
