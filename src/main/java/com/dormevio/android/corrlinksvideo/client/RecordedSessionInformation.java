/*
 * Holds the URL, Joda-Time date and int size of a recorded video file and an audio file.
 */
package com.dormevio.android.corrlinksvideo.client;

import java.net.URL;

import org.joda.time.DateTime;

public class RecordedSessionInformation {
  public URL videoURL;
  public DateTime videoFileDate;
  public int videoFileSize;

  public URL audioURL;
  public DateTime audioFileDate;
  public int audioFileSize;
}
