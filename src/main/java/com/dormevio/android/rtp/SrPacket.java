/*
 * Builds, parses and serializes an RTCP sender report packet: the sender's SSRC, one SenderReport
 * block and an optional list of receiver reports. The receiver list stays null until the first
 * report is added or parsed, and getSize and writeDataToBuffer treat null as zero reports. When
 * parsing, the header length is checked against the item count before any payload bytes are read.
 */
package com.dormevio.android.rtp;

import com.google.common.primitives.UnsignedInteger;

import java.util.ArrayList;

public class SrPacket extends RtcpPacket
{
    /**
     * Only the packet-translating constructor and the two-argument constructor set this, so a
     * packet built any other way needs setSenderReport before it is read or written.
     */
    private SenderReport sr = null;
    private ArrayList<ReceiverReport> receiverReports = null;

    public SrPacket()
    {
        super(PacketType.SR);
    }

    /**
     * Constructor handles translation of other packet data
     * as well as valid SR packets.
     *
     * @param packet Packet to extract the data from
     */
    public SrPacket(final RtcpPacket packet)
    {
        super(PacketType.SR);
        // readDataFromBuffer fills the existing block in place, so the block is created before the
        // packet is processed.
        sr = new SenderReport();
        processPacket(packet);
    }

    public SrPacket(final UnsignedInteger ssrc)
    {
        super(PacketType.SR);
        setSsrc(ssrc);
    }

    public SrPacket(final UnsignedInteger ssrc, final SenderReport senderReport)
    {
        super(PacketType.SR);
        if(senderReport != null)
        {
            setSsrc(ssrc);
            sr = senderReport;
        }
        else
        {
            throw new RtcpPacketException("Need A Real Sender Report");
        }
    }

    @Override
    public int getSize()
    {
        // 28 bytes covers the 4-byte header, the 4-byte SSRC and the 20-byte sender block.
        int result = 28;
        if (receiverReports != null)
        {
            result += (receiverReports.size() * ReceiverReport.SIZE);
        }
        result += getNeededPadding(result);
        return result;
    }

    public SenderReport getSenderReport()
    {
        return sr;
    }

    public void setSenderReport(final SenderReport senderReport)
    {
        sr = senderReport;
    }

    public ArrayList<ReceiverReport> getReceiverReports()
    {
        return receiverReports;
    }

    public void addReceiverReport(final ReceiverReport report)
    {
        if (receiverReports == null)
        {
            receiverReports = new ArrayList<>();
        }
        validateItemSpace(receiverReports.size());
        receiverReports.add(report);
    }

    @Override
    public void readDataFromBuffer(BufferChunk buffer)
    {
        //Verify payload length correctness
        if(getHeader().getLength() * 4 != getHeader().getItemCount() * ReceiverReport.SIZE + 24)
        {
            // Length counts 32-bit words after the header, so 24 covers the SSRC plus the sender
            // block; with zero receiver reports the length must be 6, or parsing stops here.
            throw new RtcpPacketException("Header Length And Item Count Disagree");
        }

        setSsrc(buffer.nextUInt32());
        sr.readDataFromBuffer(buffer);
        if(getHeader().getItemCount() > 0)
        {
            // A fresh list replaces any earlier one, so parsing does not append to reports added
            // before.
            receiverReports = new ArrayList<>();
            for(int repCount = 0; repCount < getHeader().getItemCount(); repCount++)
            {
                final ReceiverReport report = new ReceiverReport();
                report.readDataFromBuffer(buffer);
                receiverReports.add(report);
            }
        }
    }

    @Override
    public void writeDataToBuffer(BufferChunk buffer)
    {
        int itemCount = 0;

        buffer.append(getSsrc());
        sr.writeDataToBuffer(buffer);
        if(receiverReports != null)
        {
            for (ReceiverReport report : receiverReports)
            {
                report.writeDataToBuffer(buffer);
            }
            itemCount = receiverReports.size();
        }
        // The item count is zero when no receiver list exists.
        getHeader().setItemCount(itemCount);
    }
}
