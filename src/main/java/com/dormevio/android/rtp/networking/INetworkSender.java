/*
 * Contract for a disposable datagram sender with an adjustable pause after each packet.
 */
package com.dormevio.android.rtp.networking;

import com.dormevio.android.rtp.BufferChunk;
import com.dormevio.android.rtp.IDisposable;

import java.io.IOException;

public interface INetworkSender extends IDisposable
{
    void send(BufferChunk sendBuffer) throws IOException;
    short getDelayBetweenPackets();
    void setDelayBetweenPackets(short value);
}
