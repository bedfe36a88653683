package com.dormevio.android.rtp;

/**
 * An index or length outside the allowed range.
 * Unchecked, so throwing it needs no throws clause.
 */
public class IndexOutOfRangeException extends RuntimeException {
    public IndexOutOfRangeException() {
    }

    public IndexOutOfRangeException(String message) {
        super(message);
    }
}
