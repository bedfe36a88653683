/*
 * Holds short constant string keys, split by name into PED_ and PEP_ groups.
 */
package com.dormevio.android.rtp;

public class Rtcp {
  public final static String PED_STREAM = "S";
  public final static String PED_PARTICIPANT = "P";
  public final static String PEP_PAYLOADTYPE = "PT";
  public final static String PEP_SOURCE = "Src";
  public final static String PEP_FEC = "FEC";
  public final static String PEP_DBP = "DBP";
}
