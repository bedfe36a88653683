package com.dormevio.android.rtp;

/**
 * Forward error correction was asked for; it is not supported.
 * Unchecked, so throwing it needs no throws clause.
 */
public class FecNotSupported extends RuntimeException {
    public FecNotSupported() {
    }
}
