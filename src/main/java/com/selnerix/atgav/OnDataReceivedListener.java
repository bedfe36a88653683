/*
 * Told when a remote stream's first frame arrives; true means audio.
 */
package com.selnerix.atgav;

public interface OnDataReceivedListener {
    void onData(boolean isAudioData);
}
