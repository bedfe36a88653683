/*
 * Receives RTCP datagrams on a UDP listener in a background daemon thread and hands each parsed
 * compound packet to the session. Construction checks the endpoints, opens the listener and starts
 * the thread at once. The thread reuses one CompoundPacket and one datagram wrapper over that
 * packet's buffer for every receive. Timeouts reach the session as network-timeout events, and
 * other exceptions are logged while the loop goes on. The loop runs until dispose sets the
 * volatile flag and closes the listener.
 */
package com.dormevio.android.rtp;

import com.dormevio.android.rtp.networking.BufferChunkDatagramPacket;
import com.dormevio.android.rtp.networking.INetworkListener;
import com.dormevio.android.rtp.networking.MulticastNotSupportedException;
import com.dormevio.android.rtp.networking.UdpListener;
import com.dormevio.android.rtp.networking.Utility;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;

public class RtcpListener {
  private final IRtpSession rtpSession;
  private final InetSocketAddress nextHopEP;
  private final InetSocketAddress groupEP;

  private Thread threadRtcpListener = null;
  private INetworkListener rtcpNetworkListener = null;

  private volatile boolean disposed = false;

  public RtcpListener(InetSocketAddress nextHopEP, IRtpSession rtpSession) {
    this.rtpSession = rtpSession;
    this.nextHopEP = nextHopEP;
    // With one endpoint as both next hop and group, the multicast check in initialize always
    // passes.
    this.groupEP = nextHopEP;
    this.initialize();
  }

  /**
   * Constructor
   * 
   * @param nextHopEP
   *            InetSocketAddress
   * @param groupEP
   *            InetSocketAddress
   * @param rtpSession
   *            IRtpSession
   */
  public RtcpListener(InetSocketAddress nextHopEP, InetSocketAddress groupEP, IRtpSession rtpSession) {
    this.rtpSession = rtpSession;
    this.nextHopEP = nextHopEP;
    this.groupEP = groupEP;
    this.initialize();
  }

  public void dispose() {
    try {
      this.dispose(true);
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Create Network Listener
   */
  private void initialize() {
    // A multicast group that differs from the next hop is rejected; unicast, or a group equal to
    // the next hop, goes ahead.
    if (Utility.isMulticast(this.groupEP) && (!this.nextHopEP.equals(this.groupEP)))
      throw new MulticastNotSupportedException();
    else
      this.logEvent("Creating UDP Listener for" + this.nextHopEP + " Multicast = "
          + Utility.isMulticast(this.nextHopEP), EventLogEntryType.Information);

    rtcpNetworkListener = new UdpListener(nextHopEP, -2);

    this.threadRtcpListener = new Thread(new Runnable() {
      public void run() {
        RtcpListener.this.listenThread();
      }
    });
    // Daemon, so the listener thread does not keep the JVM alive.
    this.threadRtcpListener.setDaemon(true);
    this.threadRtcpListener.setName("RtcpListener");
    this.threadRtcpListener.start();
  }

  private void dispose(boolean disposing) throws Exception {
    synchronized (this) {
      // The flag is set before the listener is closed, so errors from the closed listener end the
      // loop instead of repeating.
      this.disposed = true;
      this.threadRtcpListener.interrupt();
      this.threadRtcpListener = null;
      this.rtcpNetworkListener.dispose();
      this.rtcpNetworkListener = null;
    }
  }

  private void listenThread() {
    CompoundPacket compoundPacket = new CompoundPacket();
    // Built once over the compound packet's buffer, so every receive fills that same buffer in
    // place.
    BufferChunkDatagramPacket datagramPacket = new BufferChunkDatagramPacket(compoundPacket.getBuffer());
    while (!this.disposed) {
      try {
        // Reset runs before every receive, while parseBuffer runs only after data has arrived.
        compoundPacket.reset();
        rtcpNetworkListener.receiveFrom(datagramPacket);
        SocketAddress senderEP = datagramPacket.getDatagramPacket().getSocketAddress();
        compoundPacket.parseBuffer();
        // Only the sender's IP address is passed on; the port is dropped.
        this.rtpSession.processCompoundPacket(compoundPacket, ((InetSocketAddress) senderEP).getAddress());
      } catch (SocketTimeoutException ex) {
        // A receive timeout is reported with source "Rtcp", and the loop keeps listening.
        this.rtpSession.raiseNetworkTimeoutEvent("Rtcp");
      } catch (IOException ex) {
        EventThrower.queueUserWorkItem(new Runnable() {
          public void run() {
          }
        });
        this.logEvent(ex.toString(), EventLogEntryType.Error);
      } catch (Exception ex) {
        this.logEvent(ex.toString(), EventLogEntryType.Error);
      }
    }
  }

  private void logEvent(String message, EventLogEntryType type) {
    this.rtpSession.logEvent("RtcpListener", message, type);
  }

  /**
   * processCompoundPacket and raiseNetworkTimeoutEvent are called on the listener thread, so
   * implementations must accept calls from it.
   */
  public interface IRtpSession {
    void processCompoundPacket(CompoundPacket compoundPacket, InetAddress senderEP);

    void raiseNetworkTimeoutEvent(String source);

    void logEvent(String source, String message, EventLogEntryType eventLogEntryType);
  }
}
