package com.dormevio.android.corrlinksvideo.client;

//Creating the speed test request Api Object
public class SpeedTestRequest {
  /**
   * Serialized to JSON and posted to api/SpeedTest to fetch the test plan.
   */
  public AccountDetails optionalAccountDetails;
  public String token;
  public Boolean beforeJoin;
  public String description;
}
