/*
 * Immutable holder for the min Q, max Q and bit rate that VideoSender passes unchanged to
 * VpxPreviewCallback; it is Serializable because the serializable VideoSession holds it as a
 * field.
 */
package com.selnerix.atgav;

import java.io.Serializable;

public class VideoEncoderConfiguration implements Serializable {
    private final int minQ;
    private final int maxQ;
    private final int bitRate;

    public VideoEncoderConfiguration(int minQ, int maxQ, int bitRate) {
        this.minQ = minQ;
        this.maxQ = maxQ;
        this.bitRate = bitRate;
    }

    public int getMinQ() {
        return minQ;
    }

    public int getMaxQ() {
        return maxQ;
    }

    public int getBitRate() {
        return bitRate;
    }

    @Override
    public String toString() {
        return "VideoEncoderConfiguration{" +
                "minQ=" + minQ +
                ", maxQ=" + maxQ +
                ", bitRate=" + bitRate +
                '}';
    }
}
