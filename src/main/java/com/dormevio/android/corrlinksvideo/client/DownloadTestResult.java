/*
 * Records one download throughput measurement for a URL.
 */
package com.dormevio.android.corrlinksvideo.client;

public class DownloadTestResult {
    public final Boolean valid;
    public final Double throughput;
    public final String url;
    public final TestType testType;
    public DownloadTestResult(String url, Double throughput) {
        this.url = url;
        this.throughput = throughput;
        // A result is valid exactly when a throughput was given; testType is always Download.
        this.valid = throughput != null;
        this.testType = TestType.Download;
    }
}
