/*
 * Holds an RTCP APP packet: an SSRC, a four-byte ASCII name, a subtype kept in the header's
 * item-count field, and optional application data. It is built either from fields, through setters
 * that check the name length and the data size limit, or from a generic RtcpPacket via
 * processPacket, which leads to readDataFromBuffer. writeDataToBuffer emits the layout that
 * readDataFromBuffer consumes: SSRC, name, then data. getSize reports that layout plus padding.
 */
package com.dormevio.android.rtp;

import com.google.common.base.Charsets;
import com.google.common.base.Strings;
import com.google.common.primitives.UnsignedInteger;

public class AppPacket extends RtcpPacket {
    private static final int NAME_SIZE = 4;

    private byte[] name = null;
    private byte[] data = null;

    public AppPacket(RtcpPacket packet) {
        super(PacketType.APP);
        this.processPacket(packet);
    }

    public AppPacket(UnsignedInteger ssrc, String name, byte subtype, byte[] data) {
        super(PacketType.APP);
        this.setSsrc(ssrc);
        // The subtype has no field of its own; it goes into the header, where getSubtype reads it
        // back.
        this.setSubtype(subtype);
        this.setName(name);
        this.setData(data);
    }

    public byte getSubtype() {
        return (byte)this.getHeader().getItemCount();
    }

    public void setSubtype(byte subtype) {
        this.getHeader().setItemCount(subtype);
    }

    public String getName() {
        return (this.name != null) ? new String(this.name, Charsets.US_ASCII) : null;
    }

    public void setName(String name) {
        if (Strings.isNullOrEmpty(name)) {
            throw new IllegalArgumentException("Name Is Required. 4 ASCII Characters.");
        }

        byte[] abytes = name.getBytes(Charsets.US_ASCII);

        // The check comes after encoding, so the count is in bytes: "ABCD" passes, while "ABC"
        // throws.
        if (abytes.length != NAME_SIZE) {
            throw new IllegalArgumentException("Name Length Incorrect. Should be 4 ASCII characters");
        }

        this.name = abytes;
    }

    public byte[] getData() {
        return this.data;
    }

    public void setData(byte[] data) {
        if (data != null) {
            this.validateBufferBoundary(data.length);

            // header, SSRC and name each take 4 bytes
            if (data.length > Rtp.MAX_PACKET_SIZE() - 4 - 4 - NAME_SIZE) {
                throw new IllegalArgumentException("Data Length Incorrect. Max packet size is " + Rtp.MAX_PACKET_SIZE());
            }
        } else {
            this.data = null;
        }

        this.data = data;
    }

    @Override
    public int getSize() {
        // header, SSRC and name
        int size = (4 + 4 + NAME_SIZE);

        if (this.data != null) {
            size += this.data.length;
        }

        // Example: 5 data bytes give 4 + 4 + 4 + 5 = 17 before getNeededPadding adds its share.
        size += this.getNeededPadding(size);
        return size;
    }

    @Override
    public void readDataFromBuffer(BufferChunk buffer) {
        this.setSsrc(buffer.nextUInt32());
        this.name = buffer.nextBufferChunk(NAME_SIZE).asBytes();

        // Data is read only when bytes remain, since asBytes rejects a zero-length chunk;
        // otherwise data stays null.
        if (buffer.getLength() != 0) {
            this.data = buffer.nextBufferChunk(buffer.getLength()).asBytes();
        }
    }

    @Override
    public void writeDataToBuffer(BufferChunk buffer) {
        buffer.append(this.getSsrc());
        buffer.append(this.name);

        if (this.data != null) {
            buffer.append(this.data);
        }
    }
}
