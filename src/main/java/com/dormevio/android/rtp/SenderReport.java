/*
 * Holds the sender-info block of an RTCP sender report: a 64-bit NTP time, a 32-bit RTP timestamp,
 * and 32-bit packet and byte counts. writeDataToBuffer and readDataFromBuffer use the same field
 * order, so a block that is written reads back into the same values.
 */
package com.dormevio.android.rtp;

import com.google.common.primitives.UnsignedInteger;
import com.google.common.primitives.UnsignedLong;

public class SenderReport implements IRtcpData
{
    /**
     * 20 bytes: 8 for the NTP time plus 4 each for the RTP timestamp, the packet count and the
     * byte count.
     */
    public final static int SIZE = 20;

    private UnsignedLong ntpTS;
    private UnsignedInteger rtpTS;
    private UnsignedInteger packets;
    private UnsignedInteger octets;

    /**
     * All fields start at zero, so a fresh report can be written without setting anything.
     */
    public SenderReport()
    {
        ntpTS = UnsignedLong.ZERO;
        rtpTS = UnsignedInteger.ZERO;
        packets = UnsignedInteger.ZERO;
        octets = UnsignedInteger.ZERO;
    }

    public UnsignedLong getTime()
    {
        return ntpTS;
    }

    public void setTime(final UnsignedLong value)
    {
        ntpTS = value;
    }

    public UnsignedInteger getTimeStamp()
    {
        return rtpTS;
    }

    public void setTimeStamp(final UnsignedInteger value)
    {
        rtpTS = value;
    }

    public UnsignedInteger getPacketCount()
    {
        return packets;
    }

    public void setPacketCount(final UnsignedInteger value)
    {
        packets = value;
    }

    public UnsignedInteger getBytesSent()
    {
        return octets;
    }

    public void setBytesSent(final UnsignedInteger value)
    {
        octets = value;
    }

    @Override
    public void writeDataToBuffer(BufferChunk buffer)
    {
        buffer.append(getTime());
        buffer.append(getTimeStamp());
        buffer.append(getPacketCount());
        buffer.append(getBytesSent());
    }

    @Override
    public void readDataFromBuffer(BufferChunk buffer)
    {
        setTime(buffer.nextUInt64());
        setTimeStamp(buffer.nextUInt32());
        setPacketCount(buffer.nextUInt32());
        setBytesSent(buffer.nextUInt32());
    }

    @Override
    public int getSize()
    {
        return SIZE;
    }
}
