/*
 * Request body for storing a test result: account, test token, computer name, result code, seconds
 * taken and two mobile connection flags.
 */
package com.dormevio.android.corrlinksvideo.client;

public class StoreTestResultRequest {
  public AccountDetails accountDetails;
  public String testToken;
  public String computerName;
  public String resultCd;
  public Integer timeTakenSecs;
  public String description;
  public boolean isConnectedMobile;
  public boolean mobileTestedBefore;

  @Override
  public String toString() {
    // Description is left out of the string; the primitive booleans print false when unset, while
    // null references print as null.
    return "StoreTestResultRequest{" +
        "accountDetails=" + accountDetails +
        ", testToken='" + testToken + '\'' +
        ", computerName='" + computerName + '\'' +
        ", resultCd='" + resultCd + '\'' +
        ", timeTakenSecs=" + timeTakenSecs +
        ", isConnectedMobile=" + isConnectedMobile +
        ", mobileTestedBefore=" + mobileTestedBefore +
        '}';
  }
}
