/*
 * Callbacks that HeadphonePlugBroadcastReceiver fires on plug and unplug.
 */
package com.selnerix.atgav;

public interface HeadphonePlugBroadcastReceiverListener {
    void onHeadphoneAttach();

    void onHeadphoneDetach();
}
