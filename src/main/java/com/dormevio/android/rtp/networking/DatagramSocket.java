/*
 * Wraps a java.net UDP or multicast socket and keeps a process-wide table of shared sockets keyed
 * by remote endpoint. getSharedSocket creates the socket and picks a local interface on the first
 * request for an endpoint and raises a reference count on later ones. releaseSharedSocket lowers
 * the count and, at zero, leaves any multicast group, drops the table entry and closes the socket,
 * so each getSharedSocket needs one matching release for the same endpoint. Multicast-only
 * operations throw IllegalAccessError on a unicast socket.
 */
package com.dormevio.android.rtp.networking;

import com.dormevio.android.rtp.BufferChunk;
import com.dormevio.android.rtp.InvalidOperationException;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.util.Hashtable;

public class DatagramSocket implements AutoCloseable {

    private final java.net.DatagramSocket sock;
    private final boolean multicast;
    /**
     * Shared by all instances and guarded by synchronizing on the table itself.
     */
    private static final Hashtable<InetSocketAddress, SockInterfacePair> socks =
            new Hashtable<>();

    /**
     * Number of holders of this socket through the shared table; changed only inside
     * synchronized(socks).
     */
    private int refCount = 0;

    public DatagramSocket(boolean multicast)
    {
        this.multicast = multicast;
        try {
            // Passing a null address creates the socket unbound, so bind must be called before it
            // can receive.
            if(multicast)
                sock = new MulticastSocket((SocketAddress) null);
            else
                sock = new java.net.DatagramSocket(null);
        } catch (SocketException e) {
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

    }


    public void leaveGroup(InetAddress multicastAddress) throws IOException {
        if(multicast)
            ((MulticastSocket)sock).leaveGroup(multicastAddress);
        else
            throw new IllegalAccessError("Cannot leave multi cast groups on unicast sockets");
    }

    public void joinGroup(InetAddress multicastGroup) throws IOException {
        if(multicast)
            ((MulticastSocket)sock).joinGroup(multicastGroup);
        else
            throw new IllegalAccessError("Cannot join multi cast groups on unicast sockets");
    }

    public void setMulticastTimeToLive(char multicastTtl) {
        if(multicast)
        {
            MulticastSocket multicastSock = (MulticastSocket) sock;
            try {
                multicastSock.setTimeToLive(multicastTtl);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        else
            throw new IllegalAccessError("Cannot set multicast options on unicast sockets");

    }

    public void enableMulticastLoopBack() {
        if(multicast) {
            MulticastSocket multicastSock = (MulticastSocket) sock;
            try {
                // The flag means disable, so passing false turns loopback on and this host
                // receives its own multicast packets.
                multicastSock.setLoopbackMode(false);
            } catch (SocketException e) {
                throw new RuntimeException(e);
            }
        } else {
            throw new IllegalAccessError("Cannot set multicast options on unicast sockets");
        }
    }

    public void receive(BufferChunkDatagramPacket bufferChunkDatagramPacket) throws IOException {
        sock.receive(bufferChunkDatagramPacket.getDatagramPacket());
        // After a receive the packet's length is the size of the datagram, and that becomes the
        // chunk's data length.
        bufferChunkDatagramPacket.setReceivedDataLength(bufferChunkDatagramPacket.getDatagramPacket().getLength());
    }

    public void setReceiveBufferSize(int bufferSize) {
        try {
            sock.setReceiveBufferSize(bufferSize);
        } catch (SocketException e) {
            throw new RuntimeException(e);
        }
    }

    public void bind(InetSocketAddress inetSocketAddress) {
        try {
            sock.bind(inetSocketAddress);
        } catch (SocketException e) {
            throw new RuntimeException(e);
        }
    }

    public void setSoTimeout(int soTimeout) {
        try {
            sock.setSoTimeout(soTimeout);
        } catch (SocketException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void close() throws Exception {
        sock.close();
    }

    public SocketAddress getLocalEndPoint() {
        return sock.getLocalSocketAddress();
    }

    public void sendTo(BufferChunk sendBuffer, InetSocketAddress nextHopEP) throws IOException {

        // Sends only the chunk's data window, starting at its index and running for its length,
        // not the whole backing array.
        DatagramPacket dp = new DatagramPacket(sendBuffer.getBuffer(),
                sendBuffer.getIndex(), sendBuffer.getLength(), nextHopEP);

        sock.send(dp);
    }

    public static SockInterfacePair getSharedSocket(InetSocketAddress ep)
    {
        SockInterfacePair result;

        synchronized (socks)
        {
            // An endpoint already in the table reuses its socket and interface and only adds a
            // reference; binding and group joins are left to whoever initializes the pair.
            if((result = socks.get(ep)) != null)
            {
                result.sock.refCount++;
                return result;
            } else {
                // Whether the remote address is multicast decides which kind of socket is created.
                DatagramSocket socket =
                        new DatagramSocket(Utility.isMulticast(ep.getAddress()));

                InetAddress localIp =
                        Utility.getLocalRoutingInterface(ep.getAddress());

                if (localIp == null)
                {
                    socket.sock.close();
                    throw new RuntimeException("Unable To Find Local Routing Interface");
                }

                SockInterfacePair pair = new SockInterfacePair();
                pair.sock = socket;
                pair.extInterface = localIp;

                socks.put(ep, pair);

                // The first caller holds the first reference, so the count starts at 1.
                socket.refCount++;

                return pair;
            }
        }
    }

    public static void releaseSharedSocket(InetSocketAddress multiCastGroupEP, DatagramSocket socket)
    {
        SockInterfacePair pair;
        if((pair = socks.get(multiCastGroupEP)) != null)
        {
            synchronized (socks)
            {
                // Other holders still use the socket, so it stays open and in the table.
                if (--socket.refCount > 0) return;

                if(Utility.isMulticast(multiCastGroupEP.getAddress()))
                {
                    try
                    {
                        // Failures while leaving the group or closing are ignored, so the entry is
                        // still removed and the socket released.
                        socket.leaveGroup(multiCastGroupEP.getAddress());
                    }
                    catch (IOException ignore)
                    {}
                }

                socks.remove(multiCastGroupEP);
                try
                {
                    socket.close();
                }
                catch (Exception ignore)
                {}
            }
        }
        else
        {
            // Releasing an endpoint that is not in the table is an error, which also catches a
            // second release after the count has reached zero.
            throw new InvalidOperationException("Sock Does Not Exist As A Shared Socket");
        }
    }
}
