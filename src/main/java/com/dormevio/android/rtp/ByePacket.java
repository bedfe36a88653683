/*
 * Holds an RTCP BYE packet: a list of SSRCs, whose count lives in the header's item-count field,
 * and an optional reason kept as UTF-8 bytes. One packet carries several SSRCs, so they are added
 * with addSSRC and the single-SSRC setter is refused. readDataFromBuffer and writeDataToBuffer
 * share one layout: each SSRC as four bytes, then the reason as one length octet followed by its
 * bytes.
 */
package com.dormevio.android.rtp;

import com.google.common.base.Charsets;
import com.google.common.primitives.UnsignedBytes;
import com.google.common.primitives.UnsignedInteger;

import java.util.ArrayList;

public class ByePacket extends RtcpPacket {
    private final ArrayList<UnsignedInteger>   ssrcs       = new ArrayList<>();
    private       byte[]        reason      = null;

    public ByePacket() {
        super(PacketType.BYE);
    }

    public ByePacket(RtcpPacket packet) {
        super(PacketType.BYE);
        processPacket(packet);
    }

    public void addSSRC(UnsignedInteger ssrc) {
        this.validateItemSpace(this.ssrcs.size());
        this.ssrcs.add(ssrc);
    }

    public ArrayList<UnsignedInteger> getSsrcs() {
        return new ArrayList<>(this.ssrcs);
    }

    public String getReason() {
        if (this.reason == null) {
            return null;
        }

        return new String(this.reason, Charsets.UTF_8);
    }

    public void setReason(String reason) {
        if (reason == null) {
            this.reason = null;
        } else {
            this.reason = reason.getBytes(Charsets.UTF_8);
        }
    }

    @Override
    public void setSsrc(UnsignedInteger value) {
        throw new RuntimeException("BYE Packet May Contain More Than 1 SSRC");
    }

    @Override
    public int getSize() {
        // header plus 4 bytes per SSRC
        int length = (4 + this.ssrcs.size() * 4);
        // plus, with a reason, its length octet and bytes padded to a word, as read back
        if (this.reason != null)
            length += 1 + this.reason.length + getNeededPadding(1 + this.reason.length);

        return length;
    }

    @Override
    public void readDataFromBuffer(BufferChunk buffer) {
        // One four-byte SSRC is read for each item the header counts.
        for (int i = 0; i < this.getHeader().getItemCount(); i++) {
            this.ssrcs.add(buffer.nextUInt32());
        }

        // A header length beyond the SSRC count means more follows, and it is read as the reason:
        // one unsigned length octet, say 3, then that many bytes.
        if (this.getHeader().getLength() > this.getHeader().getItemCount()) {
            this.reason = buffer.nextBufferChunk(UnsignedBytes.toInt(buffer.nextByte())).asBytes();
        }
    }

    @Override
    public void writeDataToBuffer(BufferChunk buffer) {
        for (UnsignedInteger it : this.ssrcs) {
            buffer.append(it);
        }

        if (this.reason != null) {
            // checkedCast throws when the reason is longer than 255 bytes, because its length must
            // fit in one octet.
            buffer.append(UnsignedBytes.checkedCast(this.reason.length));
            buffer.append(this.reason);
        }

        // Keeps the header's item count equal to the number of SSRCs written.
        this.getHeader().setItemCount(this.ssrcs.size());
    }
}
