package com.dormevio.android.rtp;

/**
 * The buffer pool is empty and may not grow any more.
 * Unchecked, so throwing it needs no throws clause.
 */
public class PoolExhaustedException extends RuntimeException {
    public PoolExhaustedException(String message) {
        super(message);
    }
}
