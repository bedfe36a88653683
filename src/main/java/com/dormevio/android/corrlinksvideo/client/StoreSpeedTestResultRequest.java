/*
 * Request body for storing speed results; the measured values and the failed flag are boxed, so
 * each may be null.
 */
package com.dormevio.android.corrlinksvideo.client;

//Creating the StoreSpeedTestResultRequest Api Object
public class StoreSpeedTestResultRequest {
  public AccountDetails optionalAccountDetails;
  public String token;
  public Integer downloadSpeed;
  public Integer uploadSpeed;
  public Integer latency;
  public String description;
  public Boolean failed;
}
