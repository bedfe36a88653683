/*
 * Collects RTCP packets in one buffer of the maximum packet size. For sending, addPacket
 * serializes each packet into that buffer. For receiving, callers fill the buffer and call
 * parseBuffer, which splits it into a queue of packets and checks the compound rules; iteration
 * then goes over that queue. reset clears both the queue and the buffer for reuse.
 */
package com.dormevio.android.rtp;

import java.util.Iterator;

public class CompoundPacket implements Iterable<RtcpPacket> {
    private static final int                            size        = Rtp.MAX_PACKET_SIZE();
    private final DotNetQueue<RtcpPacket> packets     = new DotNetQueue<>();
    private final BufferChunk                          buffer      = new BufferChunk(size);

    public void addPacket(RtcpPacket packet) {
        packet.writeToBuffer(this.buffer);
    }

    public BufferChunk getBuffer() {
        return this.buffer;
    }

    public BufferChunk getData() {
        return this.buffer.peek(this.buffer.getIndex(), this.buffer.getLength());
    }

    public void reset() {
        this.packets.clear();
        this.buffer.reset(0, 0);
    }

    public void parseBuffer() {
        // Every packet in a compound ends on a 4-byte word, so the total must too: 28 bytes pass,
        // while 30 throw.
        if ((this.buffer.getLength() % 4) != 0) {
            throw new CompoundPacketException("Compound Packets Must End On Boundary");
        }

        byte lastByte = 0;

        while (this.buffer.getLength() > 0) {
            RtcpPacket packet = new RtcpPacket(this.buffer);

            if (packet.getPadding()) {
                if (this.packets.size() == 0) {
                    throw new CompoundPacketException("You Cant Set The Padding Bit");
                }

                // the last padding byte holds the number of padding bytes
                int count = 0;
                lastByte = 0;

                // All bytes left after a padded packet count as padding, so only the last packet
                // may be padded: 3 remaining bytes, for example, must end with the value 3.
                while (this.buffer.getLength() > 0) {
                    lastByte = this.buffer.nextByte();
                    count++;
                }

                if ((lastByte & 0xFF) != count) {
                    throw new CompoundPacketException("Padding Bytes Discrepancy " + lastByte);
                }
            }

            this.packets.enqueue(packet);
        }

        // Checked after parsing, so the count includes a padded last packet.
        if (this.packets.size() <= 1) {
            throw new CompoundPacketException("Must Contain More Than 1 Packet " + this.packets.size());
        }

        byte packetType = this.packets.peek().getPacketType();

        if (packetType != PacketType.SR.getValue() && packetType != PacketType.RR.getValue()) {
            throw new CompoundPacketException("First Packet Must Be SR Or RR " + "SR = " +
                    PacketType.SR.getValue() +
                    " RR = " + PacketType.RR.getValue() +
                    " Actual = " + packetType);
        }
    }

    @Override
    public Iterator<RtcpPacket> iterator() {
        return new DequeueEnumerator<>(this.packets);
    }

    int getSize() {
        return size;
    }
}
