package com.dormevio.android.rtp;

public class Rtp {
	/**
	 * RTP Version Number. Appears At Beginning Of All Packets
	 */
	public static final byte VERSION = 2;

	public static final int SSRC_SIZE = 4;

	/**
	 * Default MTU
	 */
	private static final int Default_Mtu = 1500;

	/**
	 * IPv6 Header Size
	 */
	private static final int IPv6_Header = 40;

	/**
	 * UDP Header Size
	 */
	private static final int UDP_Header = 8;

	/**
	 * Maximum Packet Size
	 */
	private static int maxPacketSize = Default_Mtu - IPv6_Header - UDP_Header;

	/**
	 * MTU
	 */
	private static int mtu = Default_Mtu;

	/**
	 * Static Property
	 * 
	 * @return int
	 */
	public static int MAX_PACKET_SIZE() {
		return maxPacketSize;
	}

	/**
	 * getMtu
	 * 
	 * @return int
	 */
	public static int getMtu() {
		return mtu;
	}

	/**
	 * setMtu
	 * 
	 * @param value
	 *            int
	 */
	public static void setMtu(int value) {
		// Subtract IPv6 Header And UDP Header
		maxPacketSize = value - IPv6_Header - UDP_Header;
		mtu = value;
	}
}
