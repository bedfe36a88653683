package com.dormevio.android.corrlinksvideo.client;

/**
 * Kind of a single throughput measurement. value is its weight in the network test progress bar:
 * a download or upload takes longer than one ping, so it moves the bar further.
 */
public enum TestType {
    Download(4),
    Upload(4),
    Ping(1);

    public final int value;

    TestType(int value) {
        this.value = value;
    }
}
