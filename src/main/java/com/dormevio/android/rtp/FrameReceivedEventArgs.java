package com.dormevio.android.rtp;

/**
 * Carries the stream and the completed frame to a FrameReceivedEventHandler.
 */
public class FrameReceivedEventArgs extends EventArgs {
    public final RtpStream RtpStream;
    public final BufferChunk Frame;

    public FrameReceivedEventArgs(RtpStream stream, BufferChunk frame) {
        RtpStream = stream;
        Frame = frame;
    }
}
