/*
 * Pairs one SSRC with its SDES data, the unit that SdesPacket queues, and gives its wire size as
 * the data size plus 4 bytes for the SSRC.
 */
package com.dormevio.android.rtp;

import com.google.common.primitives.UnsignedInteger;

public class SdesReport
{
    private final UnsignedInteger ssrc;
    private final SdesData sdes;

    public SdesReport(final UnsignedInteger ssrc, final SdesData sdesData)
    {
        this.ssrc = ssrc;
        sdes = sdesData;
    }

    public UnsignedInteger getSsrc()
    {
        return ssrc;
    }

    public SdesData getSdesData()
    {
        return sdes;
    }

    public int getSize()
    {
        // SDES data plus the 4-byte SSRC
        return sdes.getSize() + 4;
    }
}
