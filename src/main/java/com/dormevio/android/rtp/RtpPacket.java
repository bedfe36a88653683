package com.dormevio.android.rtp;

public class RtpPacket extends RtpPacketBase {

    /**
     * Length of packets in frame field in bytes.
     */
    private static final int PACKETS_IN_FRAME_SIZE = 2;

    private static final int FRAME_INDEX_SIZE = 2;
    private static final int FEC_INDEX_SIZE = 2;
    private static final int HEADER_EXTENSIONS_SIZE = PACKETS_IN_FRAME_SIZE + FRAME_INDEX_SIZE + FEC_INDEX_SIZE;

    public RtpPacket() {
        super();
    }

    /**
     * Copy constructor.
     * 
     * @param value
     */
    public RtpPacket(RtpPacketBase value) {
        super(value);
    }

    /**
     * Creates a Rtp Packet using the supplied buffer.
     *
     * @param buffer
     */
    public RtpPacket(BufferChunk buffer) {
        super(buffer);
    }

    /**
     * Allows the creation of a Rtp Packet with a defined buffer size.
     *
     * @param bufferSize
     */
    public RtpPacket(int bufferSize) {
        super(bufferSize);
    }

    public BufferChunk getBuffer() {
        return buffer;
    }

    /**
     * Number of Rtp packets per frame.
     * 
     * @remark
     * Note: The packet that contain payload may not be sequential.
     */
    public char getPacketsInFrame() {
        return buffer.getUInt16(getPacketsInFrame_Index());
    }

    public void setPacketsInFrame(char value) {
        buffer.setUInt16(getPacketsInFrame_Index(), value);
    }

    public char getFrameIndex() {
        return buffer.getUInt16(getFrameIndex_Index());
    }

    /// <summary>
    /// Gets / Sets the frame index, used to reorder frame.
    /// </summary>
    /// <remark>
    /// Note: This is needed since RTP packets are not guaranteed
    /// to be received on the IP/RTP stack in the same order sent.
    /// </remark>
    public void setFrameIndex(char value) {
        buffer.setUInt16(getFrameIndex_Index(), value);
    }

    /// <summary>
    /// Gets the FEC index.
    /// </summary>
    public char getFecIndex() {
        return buffer.getUInt16(getFecIndex_Index());
    }

    /**
     * Sets the FEC index.
     */
    public void setFecIndex(char value) {
        buffer.setUInt16(getFecIndex_Index(), value);
    }

    /// <summary>
    /// Size of Rtp Header in bytes is the base header size plus
    /// the header extension size.
    /// </summary>
    @Override
    public int getHeaderSize() {
        return super.getHeaderSize() + HEADER_EXTENSIONS_SIZE;
    }

    // Index Of Fields By Method

    private int getPacketsInFrame_Index() {
        return super.getHeaderSize();
    }

    private int getFrameIndex_Index() {
        return getPacketsInFrame_Index() + PACKETS_IN_FRAME_SIZE;
    }

    private int getFecIndex_Index() {
        return getFrameIndex_Index() + FRAME_INDEX_SIZE;
    }

}
