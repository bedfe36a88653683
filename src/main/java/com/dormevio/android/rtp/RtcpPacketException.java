/*
 * Unchecked exception thrown when an RTCP packet's type or contents fail validation.
 */
package com.dormevio.android.rtp;

public class RtcpPacketException extends RuntimeException {

  /**
   * Constructor
   * 
   * @param message
   *            String
   */
  public RtcpPacketException(String message) {
    super(message);
  }
}
