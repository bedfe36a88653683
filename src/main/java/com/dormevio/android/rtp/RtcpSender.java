/*
 * Sends RTCP compound packets to one destination over UDP from a background daemon thread, at
 * random intervals that grow with average packet size and participant count. Each send asks the
 * session for a builder, sends every compound packet it yields, then updates the byte, packet and
 * interval totals that feed the next interval. send is synchronized on the instance. A forced send
 * through sendRtcpDataNow makes the next timed send return without sending, so the thread skips
 * one round. Construction starts the thread at once, and dispose stops it and closes the network
 * sender.
 */
package com.dormevio.android.rtp;

import com.dormevio.android.rtp.networking.INetworkSender;
import com.dormevio.android.rtp.networking.UdpSender;
import com.google.common.primitives.UnsignedInteger;

import java.net.InetSocketAddress;
import java.util.Date;

public class RtcpSender {
  /**
   * Floor for the interval in milliseconds, applied before halving and random scaling.
   */
  private static final int rtcpMinimumTransmissionInterval = 5000;

  /** Divisor applied to the bandwidth estimate when computing the transmission interval */
  private static final int rtcpMaximumBandwidth = 10000;

  /** Divisor applied to the final transmission interval */
  private static final float reconsiderationCompensation = 1.21828f;

  /** Average bytes sent per packet */
  private int bytesPerPacketAvg = 0;

  /** Maximum bytes sent in one send */
  private int bytesPerPacketMax = 0;

  /** Minimum bytes sent in one send */
  private int bytesPerPacketMin = 0;

  /** Total bytes sent */
  private UnsignedInteger bytes = UnsignedInteger.ZERO;

  /**
   * Largest packet count from a single send call.
   */
  private short packetsPerIntervalMax = 0;

  /** Total packets sent */
  private UnsignedInteger packets = UnsignedInteger.ZERO;

  /**
   * Interval statistics are in milliseconds; zero in intervalMin means no interval has been
   * recorded yet.
   */
  private int intervalMax = 0;
  private int intervalMin = 0;
  private UnsignedInteger intervalsSum = UnsignedInteger.ZERO;

  private final InetSocketAddress destinationEP;
  private final IRtpSession rtpSession;

  /**
   * Updated after each completed send; the thread waits until a full interval has passed since
   * this time.
   */
  Date lastSendTime = new Date();
  /**
   * Set by a forced send and cleared by the next timed send, which then sends nothing.
   */
  boolean lastSendForced = false;
  private Thread threadRtcpSender = null;
  private INetworkSender rtcpNetworkSender = null;
  private final INetworkSender diagnosticSender = null;
  private boolean disposed = false;

  public RtcpSender(InetSocketAddress destinationEP, IRtpSession rtpSession) {
    this.destinationEP = destinationEP;
    this.rtpSession = rtpSession;
    this.initialize();
  }

  public void dispose() {
    this.dispose(true);
  }

  public void sendRtcpDataNow() {
    this.send(true);
  }

  private void initialize() {
    rtcpNetworkSender = new UdpSender(this.destinationEP, RtpSession.getTimeToLive());

    this.threadRtcpSender = new Thread(new Runnable() {
      public void run() {
        RtcpSender.this.sendThread();
      }
    });

    this.threadRtcpSender.setDaemon(true);
    this.threadRtcpSender.setName("RtcpSender");
    this.threadRtcpSender.start();

    this.initializePerformanceCounters();
  }

  private void dispose(boolean disposing) {
    synchronized (this) {
      // Guard makes a second dispose do nothing.
      if (!this.disposed) {
        this.disposed = true;
        this.threadRtcpSender.interrupt();
        try {
          rtcpNetworkSender.dispose();
        } catch (Exception ex) {
          // A failure while closing the network sender is rethrown unchecked; disposed stays set,
          // so later calls do nothing.
          throw new RuntimeException(ex);
        }
        this.disposePerformanceCounters();
      }
    }
  }

  /**
   * Time to send RTCP reports. Construct a compound packet for each participant and send it out.
   * Method will handle any exceptions that may occur.
   * 
   * @param forcePacketSend
   *          bool: force transmission of a packet, even if one is just ready to ship. Useful when
   *          a participant leaves a session and we need to notify others.
   */
  private void send(boolean forcePacketSend) {
    synchronized (this) {
      int totalBytes = 0;
      try {
        if (forcePacketSend) {
          this.lastSendForced = true;
        } else {
          // The first timed send after a forced one is skipped, so the forced packet counts as
          // that round.
          if (this.lastSendForced) {
            this.lastSendForced = false;
            return;
          }
        }

        CompoundPacketBuilder packetBuilder = this.rtpSession.rtcpReportIntervalReached();
        packetBuilder.buildCompoundPackets();

        // The builder must produce at least one compound packet.
        if (packetBuilder.getPacketCount() < 1)
          throw new AssertionError();

        short packetCount = packetBuilder.getPacketCount();
        for (CompoundPacket compoundPacket : packetBuilder) {
          BufferChunk buffer = compoundPacket.getData();
          totalBytes = totalBytes + buffer.getLength();
          this.rtcpNetworkSender.send(buffer);
          if (this.diagnosticSender != null)
            this.diagnosticSender.send(buffer);
        }

        // Time since the previous completed send, read before lastSendTime moves on, feeds the
        // interval statistics.
        long deltaMilliseconds = System.currentTimeMillis() - this.lastSendTime.getTime();
        this.lastSendTime = new Date();

        updatePerformancePackets(packetCount);
        updatePerformanceBytes(totalBytes);
        updatePerformanceInterval(deltaMilliseconds, forcePacketSend);
      } catch (Exception ex) {
        this.rtpSession.logEvent("RtcpSender", ex.toString(), EventLogEntryType.Error);
      }
    }
  }

  /**
   * Thread Runs While Session Is Active
   */
  private void sendThread() {
    // Runs until dispose sets disposed; an interrupt from dispose cuts a sleep short and is
    // swallowed, so the loop checks the flag again.
    while (!this.disposed) {
      try {
        Date now = new Date();
        long interval = this.rtcpTransmissionInterval();
        // The first sleep lasts the whole interval; after that, each pass sleeps for the remainder
        // of a freshly computed interval with a new random factor.
        while (now.before(new Date(this.lastSendTime.getTime() + interval))) {
          Thread.sleep(interval);
          now = new Date();
          interval = this.rtcpTransmissionInterval() - (now.getTime() - this.lastSendTime.getTime());
        }
        this.send(false);
      } catch (final InterruptedException ex) {
      } catch (Exception ex) {
        this.rtpSession.logEvent("RtcpSender", ex.toString(), EventLogEntryType.Error);
      }
    }
  }

  private long rtcpTransmissionInterval() {
    // Integer arithmetic runs before the float conversion: 200 bytes and 10 participants give 2000
    // / 10000 = 0, which is then raised to the 5000 ms floor.
    float rtcpInterval = this.bytesPerPacketAvg * this.rtpSession.getParticipantCount()
        / rtcpMaximumBandwidth;
    if (rtcpInterval < rtcpMinimumTransmissionInterval)
      rtcpInterval = rtcpMinimumTransmissionInterval;

    // Before any packet has been sent, the base interval is halved, from 5000 to 2500 ms.
    if (this.packets.equals(UnsignedInteger.ZERO))
      rtcpInterval = rtcpInterval * .5f;

    // Random factor drawn from RtpSession.rnd with bounds 50 and 150, then scaled by a hundredth
    // to about 0.5 to 1.5.
    float variance = RtpSession.rnd.next(50, 150) / 100.0f;

    // A 5000 ms base with a factor of 1.0 gives 5000 / 1.21828, about 4104 ms.
    return (long) ((rtcpInterval * variance) / reconsiderationCompensation);
  }

  private void updatePerformanceBytes(int totalBytes) {
    // IP header overhead is added once per send call, not once per compound packet.
    totalBytes = totalBytes + RtpSession.getIPHeaderOverhead();

    this.bytes = this.bytes.plus(UnsignedInteger.fromIntBits(totalBytes));

    if (totalBytes > this.bytesPerPacketMax)
      this.bytesPerPacketMax = totalBytes;

    // Zero means unset, so the first send always sets the minimum.
    if (this.bytesPerPacketMin == 0 || (totalBytes < this.bytesPerPacketMin))
      this.bytesPerPacketMin = totalBytes;

    // send calls updatePerformancePackets first, so the packet total already includes this send
    // when the unsigned division runs.
    if (!this.packets.equals(UnsignedInteger.ZERO))
      this.bytesPerPacketAvg = this.bytes.dividedBy(this.packets).intValue();
  }

  private void updatePerformancePackets(short packetCount) {
    this.packets = this.packets.plus(UnsignedInteger.fromIntBits(packetCount));

    if (packetCount > this.packetsPerIntervalMax)
      this.packetsPerIntervalMax = packetCount;
  }

  private void updatePerformanceInterval(long msInterval, boolean initialBye) {
    // Milliseconds are narrowed to int before they are summed and compared.
    int interval = (int) msInterval;
    this.intervalsSum = this.intervalsSum.plus(UnsignedInteger.fromIntBits(interval));

    if (interval > this.intervalMax)
      this.intervalMax = interval;

    if (this.intervalMin == 0 || (interval < this.intervalMin))
      this.intervalMin = interval;
  }

  private void disposePerformanceCounters() {}

  private void initializePerformanceCounters() {}

  /**
   * rtcpReportIntervalReached is called under this sender's lock, either from the sender thread or
   * from the thread that calls sendRtcpDataNow.
   */
  public interface IRtpSession {
    CompoundPacketBuilder rtcpReportIntervalReached();

    int getParticipantCount();

    UnsignedInteger getSsrc();

    void logEvent(String source, String message, EventLogEntryType type);
  }
}
