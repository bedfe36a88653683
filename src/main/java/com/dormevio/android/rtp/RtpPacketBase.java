package com.dormevio.android.rtp;

import com.google.common.primitives.UnsignedBytes;
import com.google.common.primitives.UnsignedInteger;

public class RtpPacketBase {

    /// <summary>
    /// If the payload is encrypted,
    /// it must be multiple of block
    /// size.
    /// </summary>
    static final int MAX_CRYPTO_BLOCK_SIZE = 8;

    /**
     * Number of bytes in Version,Padding,Extension and CC bit fields.
     */
    static final int VPXCC_SIZE = 1;

    static final int RTP_HEADER_SIZE = 12;

    private static final int VPXCC_INDEX = 0;
    private static final int MPT_INDEX = VPXCC_SIZE;

    /**
     * Number of bytes in the Sequence field.
     */
    private static final int SEQ_SIZE = 2;
    private static final int SEQ_INDEX = 2;

    /**
     * Number of bytes in the Marker and PayloadType bit fields.
     */
    private static final int MPT_SIZE = 1;

    private static final int TS_SIZE = 4;
    protected static final int TS_INDEX = SEQ_INDEX + SEQ_SIZE;

    protected static final int SSRC_INDEX = TS_INDEX + TS_SIZE;
    protected static final int SSRC_SIZE = 4;

    /**
     * Number of bytes of padding.
     */
    private int reservedPaddingBytes = MAX_CRYPTO_BLOCK_SIZE;



    protected BufferChunk buffer;

    /**
     * Creates a RTPPacket with a newly allocated buffer of the given size. Setup default values.
     */
    public RtpPacketBase(int bufferSize) {
        this.buffer = new BufferChunk(new byte[bufferSize]);
        reset();
    }

    /// <summary>
    /// Creates a packet over the supplied buffer after validating its version.
    /// </summary>
    public RtpPacketBase(BufferChunk buffer) {
        validateBuffer(buffer);
        this.buffer = buffer;
    }

    /// <summary>
    /// Copy constructor.
    /// </summary>
    public RtpPacketBase(RtpPacketBase value) {
        this.buffer = value.buffer;
    }

    public RtpPacketBase() {
        this(Rtp.MAX_PACKET_SIZE());
    }


    /// <summary>
    /// Does this packet contain a payload end indicator.
    /// </summary>
    public boolean getMarker() {
        return ((buffer.getByteAt(MPT_INDEX) & 0x80) == 0x80);
    }

    /// <summary>
    /// Sets the payload end indicator.
    /// </summary>
    public void setMarker(boolean value) {
        byte packetMarkerType;
        if (value) {
            // Make sure you set the byte as byte so casting override sign extension.
            packetMarkerType = (byte)(buffer.getByteAt(MPT_INDEX) | 0xFF80);
            buffer.setByteAt(MPT_INDEX, packetMarkerType);
        }
        else {
            // Shut off marker bit.
            packetMarkerType = buffer.getByteAt(MPT_INDEX);
            packetMarkerType = (byte)(packetMarkerType ^ (byte)(packetMarkerType & 0x80));

            buffer.setByteAt(MPT_INDEX, packetMarkerType);
        }
    }

    /// <summary>
    /// Gets the payload type.
    /// See: RFC 3551 for payload table boundaries.
    /// </summary>
    public PayloadType getPayloadType() {
        return PayloadType.fromByte((byte)(buffer.getByteAt(MPT_INDEX) & 0x7F));
    }

    /**
     * Sets the payload type.
     */
    public void setPayloadType(PayloadType value) {
        if (UnsignedBytes.toInt(value.getValue()) > 127)
            throw new IllegalArgumentException("Payload Type Is A Seven Bit Structure");

        byte packetMarkerType = (byte)((byte)(buffer.getByteAt(MPT_INDEX) & 0x80) + value.getValue());
        buffer.setByteAt(MPT_INDEX, packetMarkerType);
    }

    /**
     * Sequence number of the packet. This is used to validate packet delivery.
     * This is incremented for each stream.
     */
    public char getSequence() {
        return buffer.getUInt16(SEQ_INDEX);
    }

    /// <summary>
    /// Sequence number of the packet. THis is used to validate packet delivery.
    /// THis is incremented for each stream.
    /// </summary>
    public void setSequence(char value) {
        buffer.setUInt16(SEQ_INDEX, value);
    }

    /// <summary>
    /// Sample time of first sample in packet.
    /// The RTPFrame turns this into the correct time stamps.
    /// </summary>
    public UnsignedInteger getTimeStamp() {
        return buffer.getUInt32(TS_INDEX);
    }

    public void setTimeStamp(UnsignedInteger value) {
        buffer.setUInt32(TS_INDEX, value);
    }

    /// <summary>
    /// The synchronization source identifier uniquely identifies
    /// the source of a stream.
    /// The synchronization sources within the same RTP session
    /// should be unique.
    /// See section 8 of RFC 3550 for formal definition.
    /// </summary>
    public UnsignedInteger getSsrc() {
        return buffer.getUInt32(SSRC_INDEX);
    }

    /// <summary>
    /// Sets the synchronization Source id.
    /// </summary>
    public void setSsrc(UnsignedInteger value) {
        buffer.setUInt32(SSRC_INDEX, value);
    }


    /// <summary>
    /// Gets the payload.
    /// </summary>
    public BufferChunk getPayload() {
        return buffer.peek(getHeaderSize(), getPayloadSize());
    }

    /// <summary>
    /// Set the payload.
    /// </summary>
    /// <remark>
    /// Note: that the header is fixed length and extended length
    /// and extended fields are managed by the RtpPacket.  To set any extension
    /// fields refer to the correct packet type.
    /// </remark>
    public void setPayload(BufferChunk payload) {

        if (payload.getLength() > getMaxPayloadSize())
            throw new IllegalArgumentException(
                    "Value Maximum Payload Exceeded. Payload Size: " + payload.getLength() + " Max: " + getMaxPayloadSize());

        // Make sure buffer length is reset to default
        buffer.reset(0, getHeaderSize());

        // Append payload
        buffer.append(payload);
    }

    /// <summary>
    /// Maximum Packet Payload Size in bytes.
    /// </summary>
    public int getMaxPayloadSize() {
        return buffer.getBuffer().length - getHeaderSize() - getReservedPaddingBytes();
    }

    /// <summary>
    /// Get Payload Size in Bytes
    /// </summary>
    public int getPayloadSize() {
        return buffer.getLength() - getHeaderSize();
    }

    /// <summary>
    /// This force set of payload size when it changes and
    /// should be called whenever a direct memory alteration is done.
    /// </summary>
    public void setPayloadSize(int value) {
        buffer.reset(0, getHeaderSize() + value);
    }

    /**
     * Gets the number of bytes reserved for padding.
     */
    public int getReservedPaddingBytes() {
        return reservedPaddingBytes;
    }

    /**
     * Sets the number of bytes reserved for padding.
     */
    public void setReservedPaddingBytes(int value) {
        this.reservedPaddingBytes = value;
    }

    /**
     * Resets all fields to an initialized state.
     */
    public void reset() {
        buffer.reset(0, getHeaderSize());
        buffer.setByteAt(VPXCC_INDEX, (byte)0x80);
    }


    /**
     * Returns internal buffer so it can be used for other things. Packet is no longer valid.
     */
    public BufferChunk releaseBuffer()
    {
        BufferChunk b = buffer;

        buffer = null;

        return b;
    }

    public BufferChunk asBufferChunk() {
        return buffer;
    }

    private void validateBuffer(BufferChunk buffer) {
        int ver = UnsignedBytes.toInt(buffer.getByteAt(VPXCC_INDEX)) >> 6;
        if (ver != Rtp.VERSION)
            throw new InvalidRtpPacketException("Invalid Version, Version: " + ver + " Expected: 2");
    }


    public int getHeaderSize() {
        return RTP_HEADER_SIZE;
    }

}
