/*
 * Records one upload speed test, the URL tested and the measured throughput, with valid true only
 * when a throughput was given.
 */
package com.dormevio.android.corrlinksvideo.client;

public class UploadTestResult {
    public final String url;

    public final Double throughput;

    public final Boolean valid;

    public final TestType testType;

    public UploadTestResult(String url, Double throughput) {
        this.url = url;

        this.throughput = throughput;

        valid = (throughput != null);

        testType = TestType.Upload;
    }
}
