package com.dormevio.android.rtp;

import com.dormevio.android.rtp.networking.BufferChunkDatagramPacket;
import com.dormevio.android.rtp.networking.INetworkListener;
import com.dormevio.android.rtp.networking.MulticastNotSupportedException;
import com.dormevio.android.rtp.networking.UdpListener;
import com.dormevio.android.rtp.networking.Utility;
import com.google.common.primitives.UnsignedInteger;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.util.Locale;

public class RtpListener implements IRtpListener {

    public interface IRtpSession {
        SdesData getSdes();

        RtpStream getStream(UnsignedInteger ssrc, InetAddress remoteEndPointAddress);

        void raiseInvalidPacketEvent(String message);

        void logEvent(String source, String message, EventLogEntryType type);
    }

    /**
     * This is the IP or Multicast group of the NetworkListener.
     */
    private final InetSocketAddress nextHopEP;

    /**
     * If MulticastEndPoint is used then this is the multicast group, otherwise this is the same as nextHopEP.
     */
    private final InetSocketAddress groupEP;

    private IRtpSession rtpSession = null;
    private Thread threadDistributePackets;
    private Thread threadReceivePackets;

    private final ReturnBufferHandler returnBufferHandler;
    private final GetBufferHandler getBufferHandler;

    private DotNetStackSynchronized<BufferChunk> bufferPool = new DotNetStackSynchronized<BufferChunk>(poolInitialSize);
    private int packets = poolInitialSize;
    private int poolGrows = 0;
    private static final int poolInitialSize = 64;
    private static final int poolGrowthFactor = 2;
    private static final int poolMaxGrows = 10;

    private final DotNetQueueSynchronized<BufferEndPointPair> receivedPackets = new DotNetQueueSynchronized<BufferEndPointPair>();

    private INetworkListener rtpNetworkListener = null;
    private final AutoResetEvent newPacket = new AutoResetEvent(false);

    /**
     * Creates a listener that receives RTP packets and hands them to the streams of the given session.
     *
     * @param nextHopEP the address to listen on.
     * @param groupEP this is the Multicast group.
     * @param rtpSession is the RtpSession that is associated to this instance of Listener
     */
    public RtpListener(InetSocketAddress nextHopEP, InetSocketAddress groupEP, IRtpSession rtpSession) {
        this.rtpSession = rtpSession;
        this.nextHopEP = nextHopEP;
        this.groupEP = groupEP;

        this.returnBufferHandler = new ReturnBufferHandler() {
            @Override
            public void returnBuffer(BufferChunk buffer) {
                RtpListener.this.returnBuffer(buffer);
            }
        };

        this.getBufferHandler = new GetBufferHandler() {
            @Override
            public BufferChunk getBufferHandler() {
                return RtpListener.this.getBuffer();
            }
        };

        initializeBufferPool();
        initializePerformanceCounters();
        initializeNetwork();
        initializeThreads();
    }

    // Uses the same address as next hop and group.
    public RtpListener(InetSocketAddress nextHopEP, IRtpSession rtpSession) {
        this(nextHopEP, nextHopEP, rtpSession);
    }

    public void dispose() {
        try {
            disposePerformanceCounters();
            disposeThreads();
            disposeNetwork();
            disposeBufferPool();
        }

        catch (Exception e) {
            logEvent("ErrorDisposingRtpListener" + e, EventLogEntryType.Error);
        }
    }

    private void disposeThreads() {
        this.threadDistributePackets.interrupt();
        threadDistributePackets = null;

        this.threadReceivePackets.interrupt();
        threadReceivePackets = null;
    }

    private void disposeNetwork() throws Exception
    {
        rtpNetworkListener.dispose();
        rtpNetworkListener = null;
    }

    private void disposeBufferPool()
    {
        bufferPool.clear();
        bufferPool = null;
    }

    /**
     * Gets the callback that returns buffers to the pool.
     */
    @Override
    public ReturnBufferHandler getReturnBufferCallback()
    {
        return returnBufferHandler;
    }

    private void initializeBufferPool() {
        for (int i = 0; i < packets; i++)
            returnBuffer(new BufferChunk(Rtp.MAX_PACKET_SIZE()));
    }

    private void initializeNetwork() {
        // A multicast group different from the listen address is not supported.
        if (Utility.isMulticast(groupEP) && !(nextHopEP.equals(groupEP)))
            throw new MulticastNotSupportedException();

        rtpNetworkListener = new UdpListener(nextHopEP, -1);
    }

    private void initializeThreads()
    {
        // Setup Receiver
        threadDistributePackets = new Thread(new Runnable() {
            @Override
            public void run()
            {
                distributePackets();
            }
        });
        threadDistributePackets.setDaemon(true);
        threadDistributePackets.setName("RtpListener Distribute Packets");
        threadDistributePackets.start();

        // Setup Receivers Receiver
        threadReceivePackets = new Thread(new Runnable() {
            @Override
            public void run()
            {
                receivePackets();
            }
        });
        threadReceivePackets.setDaemon(true);
        threadReceivePackets.setName("RtpListener Receive Packets");
        threadReceivePackets.start();
    }

    /**
     * This method receives packets and put them in a queue
     */
    private void receivePackets()
    {

        BufferChunk buffer = null;

        while (true)
        {
            try
            {
                // Get a new buffer
                buffer = getBuffer();

                // Make a datagram packet from the buffer
                BufferChunkDatagramPacket datagramPacket = new BufferChunkDatagramPacket(buffer);

                // Receive the data from the network listener.
                rtpNetworkListener.receiveFrom(datagramPacket);

                // Put the received packet in the queue
                BufferEndPointPair pair = new BufferEndPointPair(buffer, (InetSocketAddress)datagramPacket.getDatagramPacket().getSocketAddress());
                receivedPackets.enqueue(pair);


                // Signal that new packet has came
                newPacket.set();
            }

            catch (PoolExhaustedException e) {
                logEvent(e.toString(), EventLogEntryType.Error);
                return;
            }

            catch (SocketTimeoutException e) {
                // Receive timed out; return the buffer.
                returnBuffer(buffer);
            }

            catch (IOException e) {
                returnBuffer(buffer);

                // Log any exception that occur
                logEvent(e.toString(), EventLogEntryType.Error);
            }

            catch (Throwable e) {
                if (Thread.interrupted())
                    return;

                returnBuffer(buffer);

                // Log any exception that occur
                logEvent(e.toString(), EventLogEntryType.Error);
            }
        }
    }

    /**
     * This method distributes the received packets to their RTP streams.
     */
    private void distributePackets()
    {
        while (newPacket.waitOne())
        {
            // While we have received packets
            while (receivedPackets.getCount() > 0)
            {

                // Get the next packet to be distributed
                BufferEndPointPair pair = receivedPackets.dequeue();
                BufferChunk buffer = pair.buffer;
                InetSocketAddress rtpEndPoint = pair.endPoint;


                // Analyze the packet
                try
                {
                    RtpPacketBase analysisPacket = new RtpPacketBase(buffer);

                    // Throw a not supported Exception for FEC packets for now.
                    if (analysisPacket.getPayloadType() == PayloadType.FEC)
                        throw new FecNotSupported();

                    // If we are here then the packet is OK 
                    // Treat it as a RtpPacket
                    RtpPacket rtpPacket = new RtpPacket(analysisPacket);


                    // See if we are handling this RTP stream

                    RtpStream rtpStream = this.rtpSession.getStream(rtpPacket.getSsrc(), rtpEndPoint.getAddress());
                    // If we don't then discard the packet. 
                    if (rtpStream == null)
                    {
                        returnBuffer(buffer);

                        continue;
                    }


                    // Process the packet
                    rtpStream.processPacket(rtpPacket);
                }

                catch (InvalidRtpPacketException e) {
                    handleInvalidPacket(buffer, rtpEndPoint, e.toString());
                    // Return the buffer
                    returnBuffer(buffer);

                    continue;
                }

                catch (PoolExhaustedException poolExhaustedException) {
                    logEvent(poolExhaustedException.toString(), EventLogEntryType.Error);
                    return;
                }

                catch (Exception exception) {

                    // Return the buffer
                    returnBuffer(buffer);

                    // Log any exception that occur
                    logEvent(exception.toString(), EventLogEntryType.Error);
                }
            }
        }
    }

    private void handleInvalidPacket(BufferChunk packet, InetSocketAddress rtpEndPoint, String message) {
        rtpSession.raiseInvalidPacketEvent(String.format(Locale.getDefault(),"First byte: %d, Source IP: %s, Exception: %s",packet.nextByte(), rtpEndPoint, message));
    }


    private BufferChunk getBuffer()
    {
        try
        {
            if (bufferPool.getCount() == 0)
                growBufferPool();

            return bufferPool.pop();
        }
        catch (InvalidOperationException e) {
            growBufferPool();

            return getBuffer();
        }

    }

    private void growBufferPool()
    {
        synchronized (bufferPool)
        {
            if (poolGrows < poolMaxGrows)
            {
                if (bufferPool.getCount() < packets / 4)
                {
                    poolGrows++;

                    int diff = packets * poolGrowthFactor - packets;
                    for (int i = 0; i < diff; i++)
                        returnBuffer(new BufferChunk(Rtp.MAX_PACKET_SIZE()));

                    packets *= poolGrowthFactor;
                }
            }
            else {
                logEvent("Trying To Grow The Buffer Pool", EventLogEntryType.Warning);

                if (bufferPool.getCount() == 0)
                    throw new PoolExhaustedException("Rtp Listener Buffer Pool Growing");
            }
        }
    }

    private void returnBuffer(BufferChunk buffer)
    {
        buffer.reset();

        DotNetStackSynchronized<BufferChunk> pool = bufferPool;
        if (pool != null)
            pool.push(buffer);
    }

    private void logEvent(String message, EventLogEntryType eventLogEntryType)
    {
        rtpSession.logEvent("RtpListener", message, eventLogEntryType);
    }

    private void disposePerformanceCounters()
    {
    }

    private void initializePerformanceCounters()
    {
    }

    private static class BufferEndPointPair {
        public final BufferChunk buffer;
        public final InetSocketAddress endPoint;

        public BufferEndPointPair(BufferChunk buffer, InetSocketAddress endPoint) {
            this.buffer = buffer;
            this.endPoint = endPoint;
        }
    }
}
