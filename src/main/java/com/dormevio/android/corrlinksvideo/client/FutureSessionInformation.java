/*
 * Holds the list of future sessions with their disclaimer, plus an optional number of seconds
 * until the next session and a description.
 */
package com.dormevio.android.corrlinksvideo.client;

import java.util.List;

public class FutureSessionInformation {

    public final List<FutureSession> futureSessions;
    public final String disclaimerMessage;
    public Integer nextSessionInSecs;
    public String description;

    public FutureSessionInformation(List<FutureSession> futureSessions, String disclaimerMessage) {
        this.futureSessions = futureSessions;
        this.disclaimerMessage = disclaimerMessage;
    }
}
