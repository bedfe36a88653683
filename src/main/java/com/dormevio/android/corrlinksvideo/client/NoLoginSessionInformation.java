/*
 * Plain holder of a reason and a description, filled field by field.
 */
package com.dormevio.android.corrlinksvideo.client;

public class NoLoginSessionInformation {
  public String reason;
  public String description;

  public NoLoginSessionInformation() {
  }
}
