/*
 * Builds, parses and serializes an RTCP SDES packet that holds a queue of reports, each pairing an
 * SSRC with its SDES data. Reports enter through addReport, either directly or during parsing,
 * where readDataFromBuffer reads as many reports as the header's item count. getSize and
 * writeDataToBuffer walk the same queue, so the computed size and the bytes written stay in step.
 */
package com.dormevio.android.rtp;

import com.google.common.primitives.UnsignedInteger;

public class SdesPacket extends RtcpPacket implements IRtcpData
{
    private final DotNetQueue<SdesReport> sdesReports = new DotNetQueue<>();

    public SdesPacket()
    {
        super(PacketType.SDES);
    }

    public SdesPacket(final RtcpPacket rtcpPacket)
    {
        super(PacketType.SDES);
        processPacket(rtcpPacket);
    }

    public SdesPacket(final UnsignedInteger ssrc, final SdesData sdesData)
    {
        super(PacketType.SDES);
        addReport(new SdesReport(ssrc, sdesData));
    }

    public void addReport(final SdesReport report)
    {
        validateItemSpace(sdesReports.size());
        sdesReports.enqueue(report);
    }

    @SuppressWarnings("unused")
    public DotNetQueue<SdesReport> getReports()
    {
        // Returns a separate queue object built from the reports, so the caller does not hold the
        // internal queue.
        return new DotNetQueue<>(sdesReports);
    }

    @Override
    public void setSsrc(final UnsignedInteger ssrc)
    {
        // Each report carries its own SSRC, so a single packet-level SSRC has no meaning and any
        // attempt to set one fails.
        throw new RuntimeException("SDES Packet May Contain More Than 1 SSRC");
    }

    @Override
    public int getSize()
    {
        // Starts at 4 for the common header; for example, two reports of 12 and 16 bytes give 32
        // before padding is added.
        int packetLen = 4;
        for (SdesReport sdesReport : sdesReports)
        {
            packetLen += sdesReport.getSize();
        }
        packetLen += getNeededPadding(packetLen);

        return packetLen;
    }

    @Override
    public void readDataFromBuffer(final BufferChunk buffer)
    {
        super.readDataFromBuffer(buffer);
        for (int repPos = 0; repPos < getHeader().getItemCount(); repPos++)
        {
            readReportFromBuffer(buffer);
        }
    }

    @Override
    public void writeDataToBuffer(BufferChunk buffer)
    {
        super.writeDataToBuffer(buffer);
        for (SdesReport report : sdesReports)
        {
            writeReportToBuffer(buffer, report.getSsrc(), report.getSdesData());
        }

        // The header's item count is taken from the queue after the reports are written, so it
        // matches the number of reports actually serialized.
        getHeader().setItemCount(sdesReports.size());
    }

    private void writeReportToBuffer(final BufferChunk buffer, final UnsignedInteger ssrc, final SdesData sdes)
    {
        buffer.append(ssrc);
        sdes.writeDataToBuffer(buffer);
    }

    private void readReportFromBuffer(BufferChunk buffer)
    {
        final UnsignedInteger ssrc = buffer.nextUInt32();
        final SdesData sdes = new SdesData(buffer);
        addReport(new SdesReport(ssrc, sdes));
    }
}
