/*
 * Contract for a disposable source of received datagrams that also reports the local interface it
 * listens through.
 */
package com.dormevio.android.rtp.networking;

import com.dormevio.android.rtp.IDisposable;

import java.io.IOException;
import java.net.InetAddress;

public interface INetworkListener extends IDisposable
{
    InetAddress getExternalInterface();
    void receiveFrom(BufferChunkDatagramPacket bufferChunkDatagramPacket) throws IOException;
}
