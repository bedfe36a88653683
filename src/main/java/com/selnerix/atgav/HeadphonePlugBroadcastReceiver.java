/*
 * Turns the int extra "state" of each received broadcast into an attach or detach call on the
 * listener given at construction.
 */
package com.selnerix.atgav;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class HeadphonePlugBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = "HeadphonePlugBR";

    private final HeadphonePlugBroadcastReceiverListener listener;

    public HeadphonePlugBroadcastReceiver(HeadphonePlugBroadcastReceiverListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only a state of exactly 1 counts as connected; a missing extra defaults to 0 and, like
        // any other value, reports a detach.
        int state = intent.getIntExtra("state", 0);
        boolean headphoneConnected = state == 1;
        Log.i(TAG, "Headphone connected: " + headphoneConnected);
        if (headphoneConnected) {
            listener.onHeadphoneAttach();
        } else {
            listener.onHeadphoneDetach();
        }
    }
}
