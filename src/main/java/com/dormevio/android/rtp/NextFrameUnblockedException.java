package com.dormevio.android.rtp;

/**
 * A blocked nextFrame call was released by unblockNextFrame.
 * Unchecked, so throwing it needs no throws clause.
 */
public class NextFrameUnblockedException extends RuntimeException {
    public NextFrameUnblockedException(String message) {
        super(message);
    }
}
