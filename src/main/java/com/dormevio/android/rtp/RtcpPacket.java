/*
 * Base for RTCP packets: it holds the header, a sender SSRC and, for received packets, the body
 * slice that follows the header. Receiving splits a chunk into header and body. A subclass built
 * from such a packet calls processPacket to check the type, adopt the header and parse the body.
 * Sending goes through writeToBuffer, which reserves header space, lets the subclass write its
 * body, pads it and then fills in the header from getSize, which every subclass must override.
 */
package com.dormevio.android.rtp;

import com.google.common.primitives.UnsignedInteger;

public class RtcpPacket implements IRtcpData {
  private RtcpHeader header = null;
  private BufferChunk buffer = null;
  private UnsignedInteger ssrc = UnsignedInteger.ZERO;

  /**
   * Constructor. Used When Receiving
   * 
   * @param buffer
   *            BufferChunk
   */
  public RtcpPacket(BufferChunk buffer) {
    this.header = new RtcpHeader(buffer.nextBufferChunk(RtcpHeader.SIZE));
    // Length counts 32-bit words, so a length of 7 takes the next 28 bytes as the body.
    this.buffer = buffer.nextBufferChunk(this.getHeader().getLength() * 4);
  }

  protected RtcpPacket(PacketType packetType) {
    this.header = new RtcpHeader(packetType.getValue());
  }

  public void writeToBuffer(BufferChunk buffer) {
    buffer.append(RtcpHeader.PlaceHolder);
    // View over the four bytes just reserved, kept so the header can be written once the body size
    // is known.
    BufferChunk headerBuffer = buffer.peek(buffer.getLength() - 4, 4);
    this.writeDataToBuffer(buffer);
    addPadding(buffer);
    // Word count less one: a 56-byte packet gives (56 - 4) / 4 = 13.
    this.header.setLength((short) ((this.getSize() - 4) / 4));
    this.header.writeDataToBuffer(headerBuffer);
  }

  protected void processPacket(RtcpPacket packet) {
    validatePacketType(this.getHeader().getPacketType(), packet.getHeader().getPacketType());
    this.header = packet.getHeader();
    this.readDataFromBuffer(packet.buffer);
    removePadding(packet.buffer);
  }

  /** getHeader */
  public RtcpHeader getHeader() {
    return this.header;
  }

  /** getSSRC */
  public UnsignedInteger getSsrc() {
    return ssrc;
  }

  /** setSSRC */
  public void setSsrc(UnsignedInteger ssrc) {
    this.ssrc = ssrc;
  }

  public int getVersion() {
    return this.getHeader().getVersion();
  }

  public int getItemCount() {
    return this.getHeader().getItemCount();
  }

  public byte getPacketType() {
    return this.getHeader().getPacketType();
  }

  public boolean getPadding() {
    return this.getHeader().getPadding();
  }

  /**
   * Subclasses must override this; writeToBuffer relies on it to set the header length.
   */
  public int getSize() {
    throw new RtcpPacketException("Method Meant To Be Overridden");
  }

  protected static int addPadding(BufferChunk buffer) {
    int result = getNeededPadding(buffer.getLength());
    if (result > 0)
      buffer.append(new byte[result]);
    return result;
  }

  protected static void removePadding(BufferChunk buffer) {
    int mod = buffer.getLength() % 4;
    if (mod > 0)
      buffer.nextBufferChunk(mod);
  }

  protected static void validateItemSpace(int itemCount) {
    // 31 is the most a five-bit item count can hold, so adding a 32nd item is refused.
    if (itemCount == 31)
      throw new InsufficientItemSpaceException("Too Many Items");
  }

  protected static void validatePacketType(byte expected, byte actual) {
    if (actual != expected)
      throw new RtcpPacketException("Actual Packets Differ From Expected. Expected "
          + expected + " Actual: " + actual);
  }

  protected static void validateBufferBoundary(int bufferSize) {
    int mod = bufferSize % 4;
    if (mod != 0)
      throw new RtcpPacketException("Buffer Must End On Boundary. Actual Size: " + bufferSize
          + " Expected Size: " + mod);
  }

  protected static int getNeededPadding(int size) {
    // Bytes needed to reach the next multiple of four: size 5 gives -5 & 3 = 3, and size 8 gives
    // 0.
    return (-size) & 3;
  }

  public void writeDataToBuffer(BufferChunk buffer) {}

  public void readDataFromBuffer(BufferChunk buffer) {}
}
