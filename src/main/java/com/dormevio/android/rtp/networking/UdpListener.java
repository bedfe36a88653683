/*
 * Receives datagrams for one endpoint through a shared socket from the DatagramSocket table. The
 * first listener to find the pair uninitialized binds it, sets its timeout and buffer size, and
 * joins the group if the address is multicast. Later listeners reuse the bound socket as it is, so
 * their timeout argument has no effect. dispose releases the shared reference once, after which
 * receiveFrom throws.
 */
package com.dormevio.android.rtp.networking;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;

public class UdpListener implements INetworkListener
{
    private DatagramSocket sock = null;
    private InetAddress externalInterface = null;
    private InetSocketAddress nextHopEP = null;
    private InetSocketAddress multicastEP = null;
    private boolean disposed = false;

    public UdpListener(InetSocketAddress nextHopEP, int rcvTimeout)
    {
        SockInterfacePair sharedSockPair =
                DatagramSocket.getSharedSocket(nextHopEP);

        sock = sharedSockPair.sock;
        externalInterface = sharedSockPair.extInterface;
        this.nextHopEP = nextHopEP;
        multicastEP = nextHopEP;

        // Locking the pair ensures binding happens once, even when several listeners for the same
        // endpoint are built at the same time.
        synchronized (sharedSockPair)
        {
            if(!sharedSockPair.initialized)
            {
                try
                {
                    final boolean multiCast = Utility.isMulticast(nextHopEP.getAddress());

                    initializeSocket(nextHopEP.getPort(), rcvTimeout, multiCast);
                    if(multiCast)
                    {
                        sock.joinGroup(nextHopEP.getAddress());
                    }

                    sharedSockPair.initialized = true;
                }
                catch (Exception ex)
                {
                    // The reference taken by getSharedSocket is released before the failure is
                    // rethrown, so the table does not keep a socket that was never set up.
                    try
                    {
                        dispose();
                    }
                    catch (Exception e)
                    {
                        throw new RuntimeException(e);
                    }
                    throw new RuntimeException(ex);
                }
            }
        }
    }

    public void receiveFrom(BufferChunkDatagramPacket bufferChunkDatagramPacket) throws IOException {

        if(disposed)
        {
            throw new ObjectDisposedException("Multicast Udp Listener Already Disposed");
        }

        sock.receive(bufferChunkDatagramPacket);
    }

    public InetAddress getExternalInterface()
    {
        return externalInterface;
    }

    @Override
    public void dispose() throws Exception
    {
        if (!disposed)
        {
            disposed = true;
            if(sock != null)
            {
                DatagramSocket.releaseSharedSocket(nextHopEP, sock);
                // Clearing the field keeps the same reference from being released twice.
                sock = null;
            }
        }
    }

    private void initializeSocket(int port, int rcvTimeout, boolean isMulticast) {
        InetAddress ip = externalInterface;

        // Multicast sockets bind to the wildcard address
        if (isMulticast) {
            try {
                // Multicast binds to the wildcard address so group traffic is received on any
                // interface; unicast binds to the routing interface found for the endpoint.
                ip = InetAddress.getByName("0.0.0.0");
            } catch (UnknownHostException e) {
                throw new RuntimeException(e);
            }
        }
        InetSocketAddress ep = new InetSocketAddress(ip, port);

        sock.bind(ep);

        if (rcvTimeout > 0) {
            // A zero or negative value leaves the timeout unset, so receives block until data
            // arrives.
            sock.setSoTimeout(rcvTimeout);
        }

        // Increase size of receive buffer
        sock.setReceiveBufferSize(120000);
    }
}
