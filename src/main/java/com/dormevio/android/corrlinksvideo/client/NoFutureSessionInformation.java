/*
 * Plain holder of a reason and a description, filled field by field.
 */
package com.dormevio.android.corrlinksvideo.client;

public class NoFutureSessionInformation {
  public String reason;
  public String description;

  public NoFutureSessionInformation() {
  }
}
