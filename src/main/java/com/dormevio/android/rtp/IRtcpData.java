package com.dormevio.android.rtp;

/**
 * A piece of an RTCP packet that serializes itself. write appends getSize() bytes; read consumes
 * the same bytes from the front of the buffer.
 */
public interface IRtcpData {
    int getSize();

    void writeDataToBuffer(BufferChunk buffer);

    void readDataFromBuffer(BufferChunk buffer);
}
