package com.dormevio.android.rtp;

import com.google.common.primitives.UnsignedBytes;
import com.google.common.primitives.UnsignedInteger;

/**
 * Provides reports of how the remote side is doing from the local side. All
 * values should be initialized to zero. Values should be big endian
 */
public class ReceiverReport implements IRtcpData {
	/**
	 * 4 bytes SSRC + 1 byte fraction lost + 3 bytes packets lost + four 4-byte fields = 24.
	 * RrPacket sizes and checks its length with this.
	 */
	public static final int SIZE = 24;
	private static final int MAX_PACKETS_LOST = 8388607;
	private static final int MIN_PACKETS_LOST = -8388607;
	/** SSRC_n (source identifier) 32 bits The SSRC identifier of the source */
	private UnsignedInteger ssrc = UnsignedInteger.ZERO;

	/** fraction lost 8 bits */
	private byte fractionLost = 0;

	/** cumulative number of packets lost 24 bits */
	private int packetsLost = 0;

	/** extended highest sequence number received 32 bits */
	private UnsignedInteger seq = UnsignedInteger.ZERO;

	/** interarrival jitter 32 bits */
	private UnsignedInteger jitter = UnsignedInteger.ZERO;

	/** last SR (LSR) 32 bits */
	private UnsignedInteger lsr = UnsignedInteger.ZERO;

	/** delay since last SR (DLSR) 32 bits */
	private UnsignedInteger dlsr = UnsignedInteger.ZERO;

	/**
	 * Every field starts at zero, as the class comment requires.
	 */
	public ReceiverReport() {

	}

	/**
	 * getSSRC
	 * 
	 * @return UnsignedInteger
	 */
	public UnsignedInteger getSsrc() {
		return this.ssrc;
	}

	/**
	 * setSSRC
	 * 
	 * @param value
	 *            UnsignedInteger
	 */
	public void setSsrc(UnsignedInteger value) {
		this.ssrc = value;
	}

	/**
	 * getFractionLost
	 * 
	 * @return byte
	 */
	public byte getFractionLost() {
		return this.fractionLost;
	}

	/**
	 * setFractionLost
	 * 
	 * @param value
	 *            byte
	 */
	public void setFractionLost(byte value) {
		this.fractionLost = value;
	}

	/**
	 * getPacketsLost
	 * 
	 * @return int
	 */
	public int getPacketsLost() {
		return this.packetsLost;
	}

	/**
	 * setPacketsLost
	 * 
	 * @param value
	 *            int
	 */
	public void setPacketsLost(int value) {
		this.packetsLost = value;
	}

	/**
	 * getExtendedHighestSequence
	 * 
	 * @return UnsignedInteger
	 */
	public UnsignedInteger getExtendedHighestSequence() {
		return this.seq;
	}

	/**
	 * setExtendedHighestSequence
	 * 
	 * @param value
	 *            UnsignedInteger
	 */
	public void setExtendedHighestSequence(UnsignedInteger value) {
		this.seq = value;
	}

	/**
	 * getJitter
	 * 
	 * @return UnsignedInteger
	 */
	public UnsignedInteger getJitter() {
		return this.jitter;
	}

	/**
	 * setJitter
	 * 
	 * @param value
	 *            UnsignedInteger
	 */
	public void setJitter(UnsignedInteger value) {
		this.jitter = value;
	}

	/**
	 * getLSR
	 * 
	 * @return UnsignedInteger
	 */
	public UnsignedInteger getLastSenderReport() {
		return this.lsr;
	}

	/**
	 * setLastSenderReport
	 * 
	 * @param value
	 *            UnsignedInteger
	 */
	public void setLastSenderReport(UnsignedInteger value) {
		this.lsr = value;
	}

	/**
	 * getDlsr
	 * 
	 * @return UnsignedInteger
	 */
	public UnsignedInteger getDelaySinceLastSenderReport() {
		return this.dlsr;
	}

	/**
	 * setDlsr
	 * 
	 * @param value
	 *            UnsignedInteger
	 */
	public void setDelaySinceLastSenderReport(UnsignedInteger value) {
		this.dlsr = value;
	}

	@Override
	public int getSize() {
		return ReceiverReport.SIZE;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.dormevio.android.rtp.IRtcpData#writeDataToBuffer()
	 */
	public void writeDataToBuffer(BufferChunk buffer) {
		// Write order must match readDataFromBuffer field for field and add up to exactly SIZE
		// bytes.
		buffer.append(this.getSsrc());
		buffer.append(this.getFractionLost());
		// Only the low 24 bits of packetsLost are written.
		buffer.append(intToThreeBytes(this.getPacketsLost()));
		buffer.append(this.getExtendedHighestSequence());
		buffer.append(this.getJitter());
		buffer.append(this.getLastSenderReport());
		buffer.append(this.getDelaySinceLastSenderReport());
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.dormevio.android.rtp.IRtcpData#readDataFromBuffer()
	 */
	public void readDataFromBuffer(BufferChunk buffer) {
		this.setSsrc(buffer.nextUInt32());
		this.setFractionLost(buffer.nextByte());
		// Consumes exactly three bytes for the packets lost field.
		this.setPacketsLost(threeBytesToInt(buffer.nextBufferChunk(3)));
		this.setExtendedHighestSequence(buffer.nextUInt32());
		this.setJitter(buffer.nextUInt32());
		this.setLastSenderReport(buffer.nextUInt32());
		this.setDelaySinceLastSenderReport(buffer.nextUInt32());
	}

	/**
	 * threeBytesToInt
	 * 
	 * @param buffer
	 *            BufferChunk
	 * @return int
	 */
	public static int threeBytesToInt(BufferChunk buffer) {
		// The first byte read is the highest. Bytes 0x00,0x00,0x01 give 1. Bytes 0xFF,0xFF,0xFF
		// give 0xFFFFFF, which the sign extension turns into -1.
		int result = 0;
		// Big Endian
		result += (UnsignedBytes.toInt(buffer.nextByte()) << 16);
		result += (UnsignedBytes.toInt(buffer.nextByte()) << 8);
		result += UnsignedBytes.toInt(buffer.nextByte());
		// Sign-extend the 24 bit value
		if ((((byte) (result >> 16)) & 0x80) == 0x80)
			result = result | 0xFF000000;
		// Results range from -8388608 (0x80,0x00,0x00) to 8388607 (0x7F,0xFF,0xFF).
		return result;
	}

	/**
	 * intToThreeBytes
	 * 
	 * @param value
	 *            int
	 * @return BufferChunk
	 */
	public static BufferChunk intToThreeBytes(int value) {
		// Highest byte goes first and bits above 23 are dropped. 0x01020304 becomes 02 03 04. -1
		// becomes FF FF FF. Values from -8388608 to 8388607 survive a round trip through
		// threeBytesToInt.
		BufferChunk result = new BufferChunk(3);
		// Big Endian
		result.append((byte) (value >> 16));
		result.append((byte) (value >> 8));
		result.append((byte) value);
		return result;
	}

}
