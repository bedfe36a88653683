/*
 * Server-supplied stop details with message, exception details and a help link; NetworkTestService
 * builds one locally with just a message when the plan request fails.
 */
package com.dormevio.android.corrlinksvideo.client;

//Creating the StopInformation Api Object
public class StopInformation {
  public String exceptionDetails;
  public String message;
  public String helpLink;
  public String helpLinkText;

  @Override
  public String toString() {
    return "StopInformation{" +
        "exceptionDetails='" + exceptionDetails + '\'' +
        ", message='" + message + '\'' +
        ", helpLink='" + helpLink + '\'' +
        ", helpLinkText='" + helpLinkText + '\'' +
        '}';
  }
}
