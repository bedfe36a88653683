/*
 * Assembles incoming RTP packets from one SSRC into frames. Each completed frame goes either to a
 * registered frame handler as a queued work item or, in next-frame mode, to a caller blocked in
 * nextFrame. processPacket compares each packet's timestamp with the frame being built: older
 * packets are counted as late and their buffer is returned, and a newer timestamp drops the
 * partial frame. nextFrame and onFrameReceivedEvent share lastFrame, frameReceived and
 * nextFrameEvent as a one-slot handoff, and nextFrame's timeout drives the data-stopped and
 * data-started events. setIsUsingNextFrame(true) must be called before any next-frame member, or
 * that member throws.
 */
package com.dormevio.android.rtp;

import com.google.common.primitives.UnsignedInteger;

public class RtpStream
{
    /**
     * Half the unsigned 32-bit range. A wrapped timestamp difference above this means the packet
     * belongs to an earlier frame.
     */
    private static final UnsignedInteger HALF_UINT_MAX =
            UnsignedInteger.MAX_VALUE.dividedBy(UnsignedInteger.fromIntBits(2));
    protected static final char HALF_USHORT_MAX = (char)(Character.MAX_VALUE / 2);
    /**
     * Static, so one first-frame handler is shared by every stream.
     */
    private static FirstFrameReceivedEventHandler firstFrameReceivedEventHandler;
    ReturnBufferHandler returnBufferHandler = null;
    private UnsignedInteger ssrc = UnsignedInteger.ZERO;
    protected PayloadType pt;
    /**
     * Reset to zero by each processed packet; setStale and getStale let other code advance and
     * test it between packets.
     */
    private int stale = 0;
    private final ReceiverReport rr = new ReceiverReport();
    private FrameReceivedEventHandler frameReceivedEventHandler;
    private DataStartedEventHandler dataStartedEventHandler;
    private DataStoppedEventHandler dataStoppedEventHandler;
    /**
     * Timestamp of the frame being built; after a completed frame it is that timestamp plus one.
     */
    private UnsignedInteger currentFrameTS = UnsignedInteger.ZERO;
    private RtpFrame frame = null;
    private final int maxSeq = -1;
    private PacketTransform packetTransform = null;
    private SdesData properties = null;
    private boolean isUsingNextFrame = false;
    /**
     * Signalled when a frame is stored in lastFrame or when unblockNextFrame runs.
     */
    private final AutoResetEvent nextFrameEvent = new AutoResetEvent(false);
    /**
     * True after nextFrame has timed out and before the next signal arrives, so the next delivered
     * frame also raises data-started.
     */
    private boolean dataStoppedEvent = false;
    private int nextFrameTimeout;
    /**
     * Restored into nextFrameTimeout when data resumes; it is passed to waitOne unchanged.
     */
    private int defaultNextFrameTimeout=1500;
    private boolean nextFrameUnblocked=false;
    private UnsignedInteger packetsReceived = UnsignedInteger.ZERO;
    private UnsignedInteger packetsReceivedLate = UnsignedInteger.ZERO;
    private int framesReceived =0;
    /**
     * True when the consumer has taken lastFrame, or before any frame was stored. Only then does
     * polling mode store a new frame.
     */
    private volatile boolean frameReceived = true;
    private BufferChunk lastFrame = null;
    private BufferChunk firstFrame = null;

    public FrameReceivedEventHandler getFrameReceivedEventHandler()
    {
        return frameReceivedEventHandler;
    }

    public void setFrameReceivedEventHandler(FrameReceivedEventHandler value)
    {
        frameReceivedEventHandler = value;
    }

    public DataStartedEventHandler getDataStartedEventHandler()
    {
        return dataStartedEventHandler;
    }

    public void setDataStartedEventHandler(DataStartedEventHandler value)
    {
        dataStartedEventHandler = value;
    }

    public DataStoppedEventHandler getDataStoppedEventHandler()
    {
        return dataStoppedEventHandler;
    }

    public void setDataStoppedEventHandler(DataStoppedEventHandler value)
    {
        dataStoppedEventHandler = value;
    }

    public PacketTransform getPacketTransform()
    {
        return packetTransform;
    }

    public void setPacketTransform(PacketTransform value)
    {
        packetTransform = value;
    }

    public SdesData getProperties()
    {
        return properties;
    }

    public UnsignedInteger getSsrc()
    {
        return ssrc;
    }

    public PayloadType getPayloadType()
    {
        return pt;
    }

    public boolean isUsingNextFrame()
    {
        return this.isUsingNextFrame;
    }

    /**
     * Turning the mode on also resets the active timeout to the current default.
     */
    public void setIsUsingNextFrame(boolean useNextFrame)
    {
        isUsingNextFrame = useNextFrame;
        if (isUsingNextFrame) {
            nextFrameTimeout = this.defaultNextFrameTimeout;
        }
    }

    public int getNextFrameTimeout(){
        validateUsingNextFrame();
        return this.nextFrameTimeout;
    }

    /**
     * Sets both the default and the active timeout, so from the next wait on it also replaces the
     * infinite wait that a data stop switched to.
     */
    public void setNextFrameTimeout(int timeout){
        validateUsingNextFrame();
        this.defaultNextFrameTimeout = timeout;
        this.nextFrameTimeout = timeout;
    }

    /**
     * Each timeout marks data as stopped, raises data-stopped and switches to an infinite wait, so
     * the event fires once per gap rather than once per timeout. The first signal afterwards
     * restores the default timeout and raises data-started.
     */
    public BufferChunk nextFrame()
    {
        validateUsingNextFrame();
        while (!nextFrameEvent.waitOne(nextFrameTimeout)) {
            dataStoppedEvent = true;
            nextFrameTimeout = AutoResetEvent.getTimeoutInfinite();
            onDataStoppedEvent();
        }

        // An unblock wins over a stored frame: flags are reset and NextFrameUnblockedException is
        // thrown. frameReceived is set so the packet path can store the next frame.
        if(nextFrameUnblocked) {
            frameReceived=true;
            nextFrameUnblocked=false;
            throw new NextFrameUnblockedException("Next Frame Call Has Been Unblocked");
        }

        if (dataStoppedEvent) {
            dataStoppedEvent = false;
            nextFrameTimeout = defaultNextFrameTimeout;
            onDataStartedEvent();
        }
        // Setting frameReceived after reading lastFrame lets onFrameReceivedEvent store the next
        // completed frame; frames completed before this point were not stored.
        BufferChunk result = this.lastFrame;
        this.frameReceived=true;
        return result;
    }

    public void unblockNextFrame(){
        validateUsingNextFrame();
        // The flag is set before the signal so the woken nextFrame sees it and throws instead of
        // returning a frame.
        this.nextFrameUnblocked=true;
        nextFrameEvent.set();
    }

    public void setStale(int value)
    {
        stale = value;
    }

    public int getStale()
    {
        return stale;
    }

    public void addReceiverReport(CompoundPacketBuilder packet)
    {
        // The same ReceiverReport object is refilled on each call with this stream's SSRC and its
        // count of received packets.
        rr.setSsrc(ssrc);
        rr.setExtendedHighestSequence(packetsReceived);
        packet.add_ReceiverReport(rr);
    }

    public static void setFirstFrameReceivedEventHandler(FirstFrameReceivedEventHandler firstFrameReceivedEventHandler) {
        RtpStream.firstFrameReceivedEventHandler = firstFrameReceivedEventHandler;
    }

    public RtpStream(IRtpListener parent, UnsignedInteger ssrc, SdesData properties, PayloadType pt)
    {
        this.returnBufferHandler=parent.getReturnBufferCallback();
        this.ssrc = ssrc;
        this.pt = pt;
        this.properties = new SdesData(properties);
        initializePerformanceCounters();
    }

    public static RtpStream createStream(IRtpListener parent, UnsignedInteger ssrc, SdesData properties)
    {
        // The payload type is the "PT" private extension parsed as a signed decimal byte. A
        // missing value or one outside -128..127 throws NumberFormatException, and a non-null
        // "FEC" value is rejected.
        PayloadType pt = PayloadType.fromByte(Byte.parseByte(properties.getPrivateExtension("PT")));

        if (properties.getPrivateExtension("FEC") != null) {
            throw new UnsupportedOperationException("FEC Streams not supported");
        } else{
            return new RtpStream(parent, ssrc, properties, pt);
        }
    }

    void processPacket(RtpPacketBase packet){
        processPacket((RtpPacket) packet);
    }

    void processPacket(RtpPacket packet)
    {
        // Every packet refreshes the stream and is counted, even one that is then dropped as late
        // or duplicate.
        stale = 0;
        packetsReceived = packetsReceived.plus(UnsignedInteger.ONE);
        UnsignedInteger curtstamp=packet.getTimeStamp();

        //assuming wrap for now
        UnsignedInteger diff = UnsignedInteger.ZERO;
        // Late packets are counted and their buffer goes straight back to the buffer handler
        // without touching the frame. The first packet has no frame to be late for.
        if(packetsReceived.intValue() != 1) {
            // Example: with currentFrameTS 100, a packet stamped 99 gives diff 4294967295 after
            // unsigned wrap, which is above HALF_UINT_MAX, so it is late. A packet stamped 103
            // gives diff 3 and starts a new frame.
            diff = curtstamp.minus(currentFrameTS);
            if (diff.compareTo(HALF_UINT_MAX) > 0) {
                packetsReceivedLate = packetsReceivedLate.plus(UnsignedInteger.ONE);
                returnBufferHandler.returnBuffer(packet.releaseBuffer());
                return;
            }
        }

        // A newer timestamp abandons the frame being built, disposing the partial frame.
        if(diff.compareTo(UnsignedInteger.ZERO) > 0){
            if(frame!=null){
                frame.dispose();
                frame=null;
            }
        }

        // The first packet, or the first after a completed or abandoned frame, opens a frame sized
        // from that packet's packets-in-frame count and moves currentFrameTS to its timestamp.
        if (frame==null){
              frame = new RtpFrame(UnsignedInteger.fromIntBits(packet.getPacketsInFrame()), curtstamp, returnBufferHandler);
              currentFrameTS =curtstamp;
        }

        try {
            // decode runs only for a packet that was accepted into its frame slot.
            frame.setPacketAt(packet.getFrameIndex(), packet);
            if (packetTransform != null) {
                packetTransform.decode(packet);
            }
        }
        catch(DuplicatePacketException duplicate){
            // A duplicate frame index ends processing with the frame unchanged.
            return;
        }

        // The data chunk is taken before the frame is disposed. currentFrameTS then becomes one
        // past the completed frame, so a later packet from that frame gives a wrapped diff near
        // 2^32 and is late, while one stamped exactly one higher gives diff 0 and opens the next
        // frame.
        if(frame.getComplete()){
            onFrameReceivedEvent(frame.getData());
            frame.dispose();
            frame =null;
            currentFrameTS = currentFrameTS.plus(UnsignedInteger.ONE);
        }
    }

    /**
     * With a frame handler set, every frame is queued to it. Without one, a frame is stored for
     * nextFrame only if the previous one has been taken, and other frames are not kept. The
     * first-frame event is raised when the first frame is queued or stored.
     */
    void onFrameReceivedEvent(final BufferChunk frame)
    {
        framesReceived++;
        // The handler is captured into a final local, so the queued work item uses the handler set
        // when the event was raised.
        final FrameReceivedEventHandler frEh = frameReceivedEventHandler;

        if (frEh != null) {
            if(framesReceived==1) {
                onFirstFrameReceivedEvent();
            }
            EventThrower.queueUserWorkItem(new Runnable(){
                public void run(){
                    frEh.onFrameReceived(RtpStream.this, new FrameReceivedEventArgs(RtpStream.this, frame));
                }
            });
        } else {
            if(frameReceived){
                if(framesReceived==1) {
                    // firstFrame is taken with peek over the first frame's index and length before
                    // the chunk is handed on.
                    firstFrame = frame.peek(frame.getIndex(), frame.getLength());
                    onFirstFrameReceivedEvent();
                }
                lastFrame = frame;
                frameReceived=false;
                nextFrameEvent.set();
            }
        }
    }

    private void onFirstFrameReceivedEvent(){
        // Like the data-started and data-stopped raisers below, this does nothing when no handler
        // is set and otherwise queues the call through EventThrower.
        final FirstFrameReceivedEventHandler eh = firstFrameReceivedEventHandler;
        if(eh!=null){
            EventThrower.queueUserWorkItem(new Runnable(){
                public void run(){
                    eh.onFirstFrameReceived(RtpStream.this, EventArgs.empty);
                }
            });
        }
    }

    private void onDataStartedEvent(){
        final DataStartedEventHandler eh = dataStartedEventHandler;
        if(eh!=null){
            EventThrower.queueUserWorkItem(new Runnable(){
                public void run(){
                    eh.onDataStarted(RtpStream.this, EventArgs.empty);
                }
            });
        }
    }

    private void onDataStoppedEvent(){
        final DataStoppedEventHandler eh = dataStoppedEventHandler;
        if(eh!=null){
            EventThrower.queueUserWorkItem(new Runnable(){
                public void run(){
                    eh.onDataStopped(RtpStream.this, EventArgs.empty);
                }
            });
        }
    }

    /**
     * Guard for every next-frame member; it throws RtpException unless setIsUsingNextFrame(true)
     * was called.
     */
    private void validateUsingNextFrame(){
        if (!isUsingNextFrame) {
            throw new RtpException("Next Frame method was called - when not in next frame mode");
        }
    }

    private void dispose(boolean disposing){
        // Under the stream's lock, releases a caller blocked in nextFrame, which then gets
        // NextFrameUnblockedException.
        synchronized(this) {
            if(isUsingNextFrame){
                unblockNextFrame();
            }
            disposePerformanceCounters();
        }
    }

    void dispose(){dispose(true);}

    private void initializePerformanceCounters()
    {
    }

    private void disposePerformanceCounters() {

    }
}
