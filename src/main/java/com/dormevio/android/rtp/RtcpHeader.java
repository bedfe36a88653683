/*
 * Packs and unpacks the fixed four-byte RTCP header. Byte 0 carries the version in its top two
 * bits, a padding flag and a five-bit item count. Byte 1 holds the packet type and bytes 2 and 3
 * the length. The buffer constructor checks the chunk size and decodes it, while the type
 * constructor starts a header that writers fill in before writeDataToBuffer. Setters range-check
 * item count and length, so a decoded header with out-of-range values throws RtcpHeaderException.
 */
package com.dormevio.android.rtp;

import com.google.common.primitives.UnsignedBytes;

/**
 * Fixed-Length Portion Of RTCP Header
 * 
 */
public class RtcpHeader implements IRtcpData {
	public static final int SIZE = 4;
	/**
	 * Four zero bytes that RtcpPacket appends to reserve header space; they are overwritten once
	 * the body size is known.
	 */
	public static final byte[] PlaceHolder = new byte[4];
  /**
   * Padding flag is bit 5 of the first byte.
   */
  private static final byte PADDING_MASK = 32; // 100000
	/**
	 * Low five bits of the first byte, so item counts run 0 to 31; setItemCount also uses this
	 * value as its upper bound.
	 */
	private static final byte ITEMCOUNT_MASK = 31; // 011111

	private boolean padding = false;
	private int itemCount = 0;
	private byte packetType = 0;
	private short length = 0;

	/**
	 * 
	 * 
	 * @param packetType
	 *            byte
	 */
	public RtcpHeader(byte packetType) {
		this.packetType = packetType;
	}

	/**
	 * Use When Receiving A Packet
	 * 
	 * @param data
	 *            BufferChunk
	 */
	public RtcpHeader(BufferChunk data) {
		if (data.getLength() != SIZE)
			throw new RtcpHeaderException("Invalid Buffer Length " + data.getLength() + " Expected "
          + SIZE);
		this.readDataFromBuffer(data);
	}

	/**
	 * getPadding
	 * 
	 * @return boolean
	 */
	public boolean getPadding() {
		return this.padding;
	}

	/**
	 * setPadding
	 * 
	 * @param value
	 *            boolean
	 */
	public void setPadding(boolean value) {
		this.padding = value;
	}

	/**
	 * getItemCount
	 * 
	 * @return int
	 */
	public int getItemCount() {
		return this.itemCount;
	}

	/**
	 * setItemCount
	 * 
	 * @param value
	 *            int
	 */
	public void setItemCount(int value) {
		if (value < 0 || value > ITEMCOUNT_MASK)
			throw new RtcpHeaderException("Invalid Item Count " + value);
		this.itemCount = value;
	}

	/**
	 * getPacketType
	 * 
	 * @return byte
	 */
	public byte getPacketType() {
		return this.packetType;
	}

	/**
	 * setPacketType
	 * 
	 * @param value
	 *            byte
	 */
	public void setPacketType(byte value) {
		this.packetType = value;
	}

	/**
	 * getLength
	 * 
	 * @return short
	 */
	public short getLength() {
		return this.length;
	}

	/**
	 * setLength What This Represents Can Be Confusing This Is Number Of 32 Bit
	 * Words Less 1
	 * 
	 * @param value
	 *            short
	 */
	public void setLength(short value) {
		// Upper bound is the largest word count that fits in a maximum-size packet: with the
		// default 1452-byte limit, 1452 / 4 - 1 = 362.
		if (value < 0 || value > ((Rtp.MAX_PACKET_SIZE() / 4) - 1))
			throw new RtcpHeaderException("InvalidLength " + value + " can be at most "
          + ((Rtp.MAX_PACKET_SIZE() / 4) - 1));
		this.length = value;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.dormevio.android.rtp.IRtcpData#getSize()
	 */
	public int getSize() {
		return SIZE;
	}

	public int getVersion() {
		return Rtp.VERSION;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.dormevio.android.rtp.IRtcpData#writeDataToBuffer()
	 */
	public void writeDataToBuffer(BufferChunk buffer) {
		// Starts byte 0 fresh with version 2 in the top bits, 2 << 6 = 0x80, discarding whatever
		// the byte held before.
		buffer.setByteAt(0, UnsignedBytes.checkedCast(UnsignedBytes.toInt(Rtp.VERSION) << 6));
		if (this.getPadding())
			buffer.setByteAt(0, UnsignedBytes.checkedCast(UnsignedBytes.toInt(buffer.getByteAt(0))
					| UnsignedBytes.toInt(PADDING_MASK)));
		// Adding the count acts like an OR because setItemCount keeps it within the low five bits:
		// version 2, padding and 3 items give 0x80 | 0x20 + 3 = 0xA3.
		buffer.setByteAt(0, UnsignedBytes.checkedCast(UnsignedBytes.toInt(buffer.getByteAt(0))
				+ UnsignedBytes.checkedCast(this.getItemCount())));
		buffer.setByteAt(1, this.getPacketType());
		buffer.setInt16(2, this.getLength());
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.dormevio.android.rtp.IRtcpData#readDataFromBuffer()
	 */
	public void readDataFromBuffer(BufferChunk buffer) {
		// Top two bits are the version; 0xA3 >> 6 = 2.
		int temp = UnsignedBytes.toInt(buffer.getByteAt(0)) >> 6;
		if (temp != Rtp.VERSION)
			throw new RtcpHeaderException("Invalid Version " + temp + " Should be " + Rtp.VERSION);

    temp = UnsignedBytes.toInt(buffer.getByteAt(0)) & UnsignedBytes.toInt(RtcpHeader.PADDING_MASK);
    this.setPadding( temp == UnsignedBytes.toInt(RtcpHeader.PADDING_MASK));
    // Masking with 31 drops the sign-extended bits of the signed byte, so 0xA3 yields 3.
    temp = buffer.getByteAt(0) & RtcpHeader.ITEMCOUNT_MASK;
		this.setItemCount(temp);
		this.setPacketType(buffer.getByteAt(1));
		// A negative 16-bit value, or one above the packet-size bound, makes setLength throw.
		this.setLength(buffer.getInt16(2));
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#clone()
	 */
	@Override
	protected Object clone() throws CloneNotSupportedException {
		// Builds the copy through the setters, so it passes the same range checks; the version is
		// not stored and needs no copying.
		RtcpHeader result = new RtcpHeader(this.getPacketType());
		result.setItemCount(this.getItemCount());
		result.setLength(this.getLength());
		result.setPadding(this.getPadding());
		return result;
	}
}
