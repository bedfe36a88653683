/*
 * Unchecked exception that carries only a message string.
 */
package com.dormevio.android.rtp;

public class RtpException extends RuntimeException {

    public RtpException(String message) {
        super(message);
    }

}
