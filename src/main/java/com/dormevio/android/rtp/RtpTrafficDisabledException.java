/*
 * Unchecked exception that carries only a caller-supplied message.
 */
package com.dormevio.android.rtp;

public class RtpTrafficDisabledException extends RuntimeException
{
    public RtpTrafficDisabledException(String message){
        super(message);
    }
}
