/*
 * Names the two audio/video checks; AudioVideoTestResult parcels them by ordinal.
 */
package com.dormevio.android.corrlinksvideo.client;

public enum AudioVideoTestType {
    InstructionVideo(1),
    RecordedVideo(2);

    /**
     * The number passed in is discarded, so only the ordinal identifies a constant.
     */
    AudioVideoTestType(Integer val) {}
}
