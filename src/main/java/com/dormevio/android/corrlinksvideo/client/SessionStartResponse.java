/*
 * Reply to a session start request: stop information, the session details, a no-recording flag and
 * a description.
 */
package com.dormevio.android.corrlinksvideo.client;

import com.dormevio.android.corrlinksvideo.common.SessionInformation;

public class SessionStartResponse {
  public StopInformation stopInformation;
  public SessionInformation sessionInformation;
  public Boolean noRecordingFound;
  public String description;

  @Override
  public String toString() {
    // Only description is quoted; nested objects print through their own toString, and null ones
    // print as null.
    return "SessionStartResponse{" +
        "stopInformation=" + stopInformation +
        ", sessionInformation=" + sessionInformation +
        ", noRecordingFound=" + noRecordingFound +
        ", description='" + description + '\'' +
        '}';
  }
}
