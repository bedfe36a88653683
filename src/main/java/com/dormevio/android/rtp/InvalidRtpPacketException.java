package com.dormevio.android.rtp;

/**
 * Received bytes that are not a valid RTP packet.
 * Unchecked, so throwing it needs no throws clause.
 */
public class InvalidRtpPacketException extends RuntimeException {
    public InvalidRtpPacketException(String message) {
        super(message);
    }
}
