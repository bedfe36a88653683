/*
 * One ping outcome for a host; a null latency is stored as 0 and marked invalid, so averages skip
 * it.
 */
package com.dormevio.android.corrlinksvideo.client;

public class PingTestResult {
    public final String host;
    public final Double latency;
    public final Boolean valid;
    public final TestType testType = TestType.Ping;

    public PingTestResult(String host, Double latency) {
        this.host = host;
        this.latency = latency !=null? latency : 0;

        this.valid = latency != null;
    }
}
