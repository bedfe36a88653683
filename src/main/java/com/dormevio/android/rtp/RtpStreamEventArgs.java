/*
 * Carries the stream that an added or removed event refers to.
 */
package com.dormevio.android.rtp;

public class RtpStreamEventArgs
{
    private final RtpStream stream;

    public RtpStreamEventArgs(RtpStream stream){
        this.stream = stream;
    }

    public RtpStream getStream(){
        return stream;
    }
}
