/*
 * Builds and parses an RTCP receiver report packet: a sender SSRC followed by up to 31
 * ReceiverReport entries of 24 bytes each. The inherited writeToBuffer calls writeDataToBuffer
 * before writing the header, so the item count set at the end of writeDataToBuffer reaches the
 * wire. The copy constructor checks the type and reads the entries through processPacket.
 */
package com.dormevio.android.rtp;

import java.util.ArrayList;

public class RrPacket extends RtcpPacket {
  private final ArrayList<ReceiverReport> receiverReports = new ArrayList<ReceiverReport>();

  public RrPacket() {
    super(PacketType.RR);
  }

  public RrPacket(RtcpPacket packet) {
    super(PacketType.RR);
    this.processPacket(packet);
  }

  @Override
  public int getSize() {
    // 8 bytes are the 4-byte header plus the 4-byte SSRC; two reports give 8 + 48 = 56, already a
    // multiple of four, so no padding is added.
    int result = 8;
    if (this.receiverReports != null)
      result = result + (this.receiverReports.size() * ReceiverReport.SIZE);
    result = result + getNeededPadding(result);
    return result;
  }

  public ArrayList<ReceiverReport> getReceiverReports() {
    return this.receiverReports;
  }

  public void clearReceiverReports() {
    this.receiverReports.clear();
  }

  public void addReceiverReport(ReceiverReport receiverReport) {
    validateItemSpace(this.receiverReports.size());
    this.receiverReports.add(receiverReport);
  }

  @Override
  public void readDataFromBuffer(BufferChunk buffer) {
    // Length counts 32-bit words after the header, so one report needs a length of 7: 7 * 4 = 28 =
    // 4 + 24.
    if ((this.getHeader().getLength() * 4) != (4 + (this.getHeader().getItemCount() * ReceiverReport.SIZE)))
      throw new RtcpPacketException("Header Length And Item Count Disagree");
    this.setSsrc(buffer.nextUInt32());
    for (int i = 0; i < this.getHeader().getItemCount(); i++) {
      ReceiverReport receiverReport = new ReceiverReport();
      receiverReport.readDataFromBuffer(buffer);
      this.receiverReports.add(receiverReport);
    }
  }

  @Override
  public void writeDataToBuffer(BufferChunk buffer) {
    buffer.append(this.getSsrc());
    for (ReceiverReport receiverReport : this.receiverReports)
      receiverReport.writeDataToBuffer(buffer);
    this.getHeader().setItemCount(this.receiverReports.size());
  }
}
