/*
 * Forwards every received broadcast to the OnSessionStopRequest handler given at construction.
 */
package com.selnerix.atgav;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SessionEndedBroadcastReceiver extends BroadcastReceiver {

    private final OnSessionStopRequest onSessionStopRequest;

    public interface OnSessionStopRequest {
        void sessionStopRequested();
    }

    public SessionEndedBroadcastReceiver(OnSessionStopRequest onSessionStopRequest) {
        this.onSessionStopRequest = onSessionStopRequest;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        onSessionStopRequest.sessionStopRequested();
    }

}
