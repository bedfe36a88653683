/*
 * Speed test plan parsed from the server's JSON: optional stop information plus one settings block
 * per stage. NetworkTestService runs a stage only when its block and its good-below threshold are
 * non-null. A failed plan request produces an instance holding only stopInformation, so no stage
 * runs.
 */
package com.dormevio.android.corrlinksvideo.client;

import java.util.List;

//Creating the speed test information Api Object
public class SpeedTestInformation {
  public StopInformation stopInformation;

  public DownloadSpeedTestInformation download;
  public UploadSpeedTestInformation upload;
  public LatencyTestInformation latency;

  public String description;

  public static class DownloadSpeedTestInformation {
    public Integer goodBelowBytesPerSecond;
    public List<String> downloadUrls;
    public Integer timeboxInSeconds;

    public String description;
  }

  public static class UploadSpeedTestInformation {
    public Integer goodBelowBytesPerSecond;
    public List<String> uploadUrls;
    public Integer timeboxInSeconds;

    public Integer uploadFileSize;
    public String description;
  }

  public static class LatencyTestInformation {
    public Integer goodBelowMs;
    public List<String> sitesToPing;
    public Integer timeboxInSeconds;
    public Integer pingTimeOutMs;

    public String description;
  }
}
