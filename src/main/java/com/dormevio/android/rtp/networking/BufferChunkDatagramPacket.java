/*
 * Ties a DatagramPacket to a BufferChunk's backing array so that a receive writes straight into
 * the chunk; setReceivedDataLength then records how many bytes arrived.
 */
package com.dormevio.android.rtp.networking;

import com.dormevio.android.rtp.BufferChunk;

import java.net.DatagramPacket;

public class BufferChunkDatagramPacket
{
    private final BufferChunk buffer;
    private final DatagramPacket datagramPacket;

    public BufferChunkDatagramPacket(final BufferChunk buffer)
    {
        this.buffer = buffer;
        // The packet spans the whole array, so a datagram longer than the array is truncated by
        // the socket.
        datagramPacket = new DatagramPacket(buffer.getBuffer(), 0, buffer.getBuffer().length);
    }

    public DatagramPacket getDatagramPacket() {
        return datagramPacket;
    }

    public void setReceivedDataLength(int receivedDataLength) {
        buffer.setLength(receivedDataLength);
    }
}
