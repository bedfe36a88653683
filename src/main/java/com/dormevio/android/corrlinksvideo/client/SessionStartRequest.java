/*
 * Mutable request body for starting a session: optional account details, token, visit and
 * location, and boxed option flags that may be null.
 */
package com.dormevio.android.corrlinksvideo.client;

public class SessionStartRequest {
  public AccountDetails optionalAccountDetails;
  public String token;
  public Integer visitId;
  public String locationCode;
  public Boolean skipControlChannel;
  public Boolean useReflexivePorts;
  public Boolean useEndPointDiscovery;
  public Boolean testMode;
  public Boolean testRecordingComplete;
  public String description;
}
