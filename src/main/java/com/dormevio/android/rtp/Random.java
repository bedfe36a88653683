package com.dormevio.android.rtp;

/**
 * next(min, max) returns min inclusive up to max exclusive, so next(1, 2) is always 1.
 */
public class Random {
    private final java.util.Random random = new java.util.Random();

    public int next(int min, int max) {
        return min + random.nextInt(max - min);
    }
}
