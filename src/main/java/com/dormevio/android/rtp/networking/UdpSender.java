/*
 * Sends each buffer to one endpoint through a shared socket from the DatagramSocket table,
 * optionally pausing after each packet. For a multicast endpoint it sets the TTL and turns
 * loopback on so local receivers see the traffic. For unicast, if the shared socket is already
 * bound, it also sends a copy to the local interface at the socket's own port. dispose releases
 * the shared reference once, after which send throws.
 */
package com.dormevio.android.rtp.networking;

import com.dormevio.android.rtp.BufferChunk;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public class UdpSender implements INetworkSender
{
    private final InetSocketAddress endPoint;
    private DatagramSocket sock = null;
    private boolean disposed = false;
    private short delayBetweenPackets = 0;
    private InetSocketAddress echoEndPoint = null;
    private InetAddress localRoutingInterface = null;

    @SuppressWarnings("unused")
    public UdpSender(final InetSocketAddress endPoint, char multicastTtl)
    {
        this.endPoint = endPoint;
        SockInterfacePair sharedSockPair =
                DatagramSocket.getSharedSocket(endPoint);

        sock = sharedSockPair.sock;
        localRoutingInterface = sharedSockPair.extInterface;

        if(Utility.isMulticast(endPoint.getAddress()))
        {
            sock.setMulticastTimeToLive(multicastTtl);
            sock.enableMulticastLoopBack();
        }
        else
        {
            // The local address is null while the socket is unbound, and in that case no echo copy
            // is set up.
            final InetSocketAddress localEndPoint = (InetSocketAddress) sock.getLocalEndPoint();
            if(localEndPoint != null)
            {
                echoEndPoint = new InetSocketAddress(this.localRoutingInterface,
                        localEndPoint.getPort());
            }
        }
    }

    public void disableLoopback()
    {
        echoEndPoint = null;
    }

    @Override
    public void send(BufferChunk sendBuffer) throws IOException {

        if(disposed)
        {
            throw new ObjectDisposedException("Udp Sender Already Disposed");
        }

        if(echoEndPoint != null)
        {
            // This local copy is sent only while an echo endpoint exists; disableLoopback clears
            // it.
            sock.sendTo(sendBuffer, echoEndPoint);
        }
        sock.sendTo(sendBuffer, endPoint);
        if (delayBetweenPackets != 0)
        {
            try
            {
                // On an interrupt send still returns normally, with the thread's interrupt flag
                // restored.
                Thread.sleep(delayBetweenPackets);
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
            }
        }
    }

    public InetAddress getLocalRoutingInterface()
    {
            return localRoutingInterface;
    }

    public short getDelayBetweenPackets()
    {
        return delayBetweenPackets;
    }

    public void setDelayBetweenPackets(short value)
    {
        // The delay is in milliseconds, from 0 to 30; 0 turns the pause off.
        if (value < 0 || value > 30 )
        {
            throw new IllegalArgumentException("Delay Between Packets Range");
        }
        delayBetweenPackets = value;
    }

    @Override
    public void dispose() throws Exception {
        if (!disposed)
        {
            disposed = true;
            if(sock != null)
            {
                DatagramSocket.releaseSharedSocket(endPoint, sock);
                // Clearing the field keeps the same reference from being released twice.
                sock = null;
            }
        }
    }
}
