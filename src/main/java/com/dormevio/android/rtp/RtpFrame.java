package com.dormevio.android.rtp;

import com.google.common.primitives.UnsignedInteger;

public class RtpFrame {
    private static final int PoolInitialSizeC = 1;
    private static final int PoolGrowsMaxC = 15;
    private static final int PoolGrowthFactorC = 2;
    private final char poolInitialSize;
    private final char poolGrowsMax;
    private final char poolGrowthFactor;


    private PayloadType payloadType;

    private UnsignedInteger timeStamp = UnsignedInteger.ZERO;

    private RtpPacket[] pool;


    /*
     * Running count of packets in pool.
     * 
     * @remark
     * Pool can be greater than value.
     */
    private UnsignedInteger packetsInFramePool = UnsignedInteger.ZERO;



    /*
     * Number of packets in a frame.
     */
    private UnsignedInteger packetsInFrame = UnsignedInteger.ZERO;

    /*
     * Size in bytes of a packet.
     */
    private UnsignedInteger packetSize = UnsignedInteger.ZERO;

    private UnsignedInteger length = UnsignedInteger.ZERO; // Length of payload.

    private UnsignedInteger poolLength = UnsignedInteger.ZERO; // Number of packets that can be in pool.

    private char poolGrows;
    private char packetsReceived;
    private UnsignedInteger lastPacketsInFrame = UnsignedInteger.ZERO;

    private final UnsignedInteger streamSsrc = UnsignedInteger.ZERO;

    private ReturnBufferHandler returnBufferHandler;
    private boolean allowDuplicatePackets;

    /**
     * Initialization constructor. Use for sending packet. You perform a setData
     * then getPacketAt and process packets.
     */
    public RtpFrame(UnsignedInteger packetSize, PayloadType payloadType, UnsignedInteger timeStamp) {
        poolInitialSize = PoolInitialSizeC;
        poolGrowsMax = PoolGrowsMaxC;
        poolGrowthFactor = PoolGrowthFactorC;
        this.packetSize = packetSize;
        this.payloadType = payloadType;
        this.timeStamp = timeStamp;
    }


    /**
     * Initialization constructor. Use for receiving packet. You perform a setPacketAt
     * then getData.
     */
    public RtpFrame(UnsignedInteger packetsInFrame, UnsignedInteger timeStamp, ReturnBufferHandler returnBuffer, boolean allowDuplicatePackets) {
        poolInitialSize = PoolInitialSizeC;
        poolGrowsMax = PoolGrowsMaxC;
        poolGrowthFactor = PoolGrowthFactorC;
        this.returnBufferHandler = returnBuffer;
        this.allowDuplicatePackets = allowDuplicatePackets;
        this.packetsInFrame = packetsInFrame;
        this.timeStamp = timeStamp;
        pool = new RtpPacket[packetsInFrame.intValue()];
    }

    /**
     * Initialization constructor. Use for receiving packet. You perform a setPacketAt
     * then getData.
     */
    public RtpFrame(UnsignedInteger packetsInFrame, UnsignedInteger timeStamp, ReturnBufferHandler returnBuffer) {
        this(packetsInFrame, timeStamp, returnBuffer, false);
    }

    /**
     * Gets the frame.
     */
    public BufferChunk getData() {
        if (!getComplete())
            throw new FrameIncompleteException();

        BufferChunk data = new BufferChunk(length.intValue());
        for (int i = 0; i < packetsInFrame.intValue(); i++) {
            data.append(pool[i].getPayload());
        }
        return data;
    }

    /**
     * Sets the frame.
     */
    public void setData(BufferChunk value) {

        length = UnsignedInteger.fromIntBits(value.getLength());

        packetize(value);
    }

    /**
     * Gets the packet at the given index.
     */
    public RtpPacket getPacketAt(int index) {
        if (index < 0 || index >= packetsInFrame.intValue())
            throw new IndexOutOfRangeException();

        return pool[index];
    }

    public void setPacketAt(int index, RtpPacket value) {
        if (!value.getTimeStamp().equals(timeStamp))
            throw new IncorrectTimestampException();
        if (index < 0 || index >= packetsInFrame.intValue())
            throw new IndexOutOfRangeException();

        if (pool[index] == null) {
            packetsReceived++;
            length = length.plus(UnsignedInteger.fromIntBits(value.getPayloadSize()));
            pool[index] = value;
        } else {
            if (!allowDuplicatePackets)
                throw new DuplicatePacketException();
        }
    }

    public boolean getComplete() {
        return (packetsReceived == packetsInFrame.intValue());
    }

    /**
     * Returns all buffers in pool.
     */
    public void dispose() {
        for (int i = 0; i < packetsInFrame.intValue(); i++) {
            RtpPacket value = pool[i];
            if (value != null) {
                if (returnBufferHandler != null)
                    returnBufferHandler.returnBuffer(value.releaseBuffer());
                pool[i] = null;
            }
        }
    }

    public void setTimeStamp(UnsignedInteger timeStamp) {
        this.timeStamp = timeStamp;
    }


    /**
     * Gets the number of packets in the frame;
     */
    public int getPacketCount() {
        return packetsInFrame.intValue();
    }

    /**
     * Gets the length of the payload.
     */
    public UnsignedInteger getLength() {
        return length;
    }

    /// <summary>
    /// Packetizes a frame into packets.
    /// </summary>
    private void packetize(BufferChunk frame) {
        // Preset pool size based on frame size, optimization to prevent
        // lots of allocations.
        approximatePacketsInFrame();

        packetsInFrame = UnsignedInteger.ZERO; // Making new frame.

        while (frame.getLength() > 0) {
            RtpPacket packet = getNextPacket();

            BufferChunk bufferChunk = frame.nextBufferChunkMax(packet.getMaxPayloadSize());
            packet.setPayload(bufferChunk);
        }

        // Fixup any pool members with correct packet count.
        writePacketsInFrame();
    }



    /**
     * Grows the pool to the approximate number of packets.
     */
    private void approximatePacketsInFrame() {
        int count = (length.intValue() / packetSize.intValue()) + 1;

        // Grow pool if needed.
        if (count > poolLength.intValue())
            growPool(count);
    }

    private void growPool(int cnt) {
        int len = poolLength.intValue() == 0 ? poolInitialSize : poolLength.intValue();

        while (cnt > len) {
            poolGrows++;
            if (poolGrows > poolGrowsMax)
                throw new FrameTooLargeException();

            len *= poolGrowthFactor;
        }

        RtpPacket[] newPool = new RtpPacket[len];
        for (int i = 0; i < packetsInFramePool.intValue(); i++) {
            newPool[i] = pool[i];
        }
        pool = newPool;
        poolLength = UnsignedInteger.fromIntBits(len);
    }


    /// <summary>
    /// Returns the next packet in the frame.
    /// </summary>
    private RtpPacket getNextPacket() {
        packetsInFrame = packetsInFrame.plus(UnsignedInteger.ONE);

        // Out of pool space. Need to grow size of pool.
        if (packetsInFrame.intValue() > poolLength.intValue())
            growPool(packetsInFrame.intValue());

        // Return addressed member of pool.
        // Decrement to use 0 based index.
        RtpPacket packet = getPacket(packetsInFrame.minus(UnsignedInteger.ONE).intValue());

        /*
         * Set member level items.
         * Assumes frame does not change payload types.
         */
        packet.setTimeStamp(timeStamp);

        return packet;
    }

    private RtpPacket getPacket(int index) {
        RtpPacket retValue = pool[index];

        if (retValue == null) // Need to allocate new packet for pool.
        {
            retValue = new RtpPacket(packetSize.intValue());

            retValue.setPayloadType(payloadType);
            retValue.setFrameIndex((char) index);
            retValue.setSsrc(streamSsrc);

            pool[index] = retValue;
            packetsInFramePool = UnsignedInteger.fromIntBits(index + 1);
        }

        return retValue;
    }

    /**
     * Writes the number of packets per frame to all packets headers after data is
     * change.
     */
    private void writePacketsInFrame() {
        if (!packetsInFrame.equals(lastPacketsInFrame)) {
            lastPacketsInFrame = packetsInFrame;

            for (int i = 0; i < packetsInFrame.intValue(); i++) {
                pool[i].setPacketsInFrame((char) packetsInFrame.intValue());
            }
        }
    }


}
