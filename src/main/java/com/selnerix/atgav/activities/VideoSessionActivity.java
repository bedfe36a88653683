/*
 * Runs one video call screen. The static start launches it for a result, and once both texture
 * views are ready the start callback registers receivers, sets audio routing, starts a
 * VideoSessionManager and schedules a timeout. Manager callbacks, broadcasts, timers and onPause
 * all end in cleanupAndClose, which sets the result and finishes. It is synchronized and guards
 * each step with a null check, so the first close picks the result code.
 */
package com.selnerix.atgav.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.renderscript.RenderScript;
import android.util.Log;
import android.view.TextureView;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.selnerix.atgav.HeadphonePlugBroadcastReceiver;
import com.selnerix.atgav.HeadphonePlugBroadcastReceiverListener;
import com.selnerix.atgav.OnDataReceivedListener;
import com.selnerix.atgav.OnParticipantLeaveListener;
import com.selnerix.atgav.R;
import com.selnerix.atgav.SessionEndedBroadcastReceiver;
import com.selnerix.atgav.SurfaceTextureDetails;
import com.selnerix.atgav.VideoSession;
import com.selnerix.atgav.VideoSessionManager;
import com.selnerix.atgav.ui.MultiTextureViewListener;
import com.google.android.material.snackbar.Snackbar;

import java.util.Calendar;
import java.util.Date;

public class VideoSessionActivity extends AppCompatActivity implements MultiTextureViewListener.OnStart, MultiTextureViewListener.OnStop,  HeadphonePlugBroadcastReceiverListener, SessionEndedBroadcastReceiver.OnSessionStopRequest {

    /**
     * Result codes returned to the launching activity; a pause returns RESULT_OK instead.
     */
    public static final int RESULT_NO_DATA = 2;
    public static final String DATA_RECEIVED_ACTION = "DATA_RECEIVED_ACTION";
    public static final int RESULT_SESSION_OVER = 3;
    public static final int RESULT_OTHER_PARTY_LEFT = 4;
    public static final int RESULT_SESSION_STOP_REQUEST = 5;
    public static final int RESULT_SESSION_TIMEOUT = 6;


    private static final String TAG = "VideoAct";
    private MultiTextureViewListener mtvListener;
    private VideoSessionManager videoSessionManager;
    private HeadphonePlugBroadcastReceiver headphonePlugBroadcastReceiver;
    private SessionEndedBroadcastReceiver sessionEndedBroadcastReceiver;
    private Handler handler;
    /**
     * Set on the manager's callback thread and read by the timeout runnable, hence volatile; audio
     * data sets it too.
     */
    private volatile boolean dataReceived;
    /**
     * Speakerphone setting found when start ran, restored by stop.
     */
    private boolean speakerPhoneState;
    /**
     * Creation time plus the session timeout; null only before onCreate.
     */
    private Date endsAt;
    /**
     * When null, no session-ended receiver is registered.
     */
    private String stopAction;
    private Snackbar snack;
    private String otherPartyLeftMessage;

    @Override
    public void sessionStopRequested() {
        // A stop broadcast in the last 15 seconds counts as a normal end, not an early stop.
        if (isCloseToEndOfSession()) {
            cleanupAndClose(RESULT_SESSION_OVER);
        } else {
            cleanupAndClose(RESULT_SESSION_STOP_REQUEST);
        }
    }

    /**
     * With 10 s left, now + 15 s lies 5 s past endsAt, so this returns true; with 20 s left it
     * returns false; after the end it stays true.
     */
    public boolean isCloseToEndOfSession() {
        if (endsAt == null){
            return false;
        }

        Calendar calendar = Calendar.getInstance();
        Date inFifteenSeconds = new Date(calendar.getTimeInMillis() + 15_000);
        return inFifteenSeconds.after(endsAt);
    }

    /**
     * These extras keys must match the ones read in onCreate and start.
     */
    public static void start(Activity activity, VideoSession session, int sessionRequestId, String sessionOverActionName, String otherPartyLeftMessage) {
        Intent intent = new Intent(activity, VideoSessionActivity.class);
        intent.putExtra("Session", session);
        intent.putExtra("SessionEndedAction", sessionOverActionName);
        intent.putExtra("OtherPartyLeftMessage", otherPartyLeftMessage);

        activity.startActivityForResult(intent, sessionRequestId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_session);

        final VideoSession session = (VideoSession) getIntent().getSerializableExtra("Session");
        // When this session is due to end.
        Calendar calendar = Calendar.getInstance();
        endsAt = new Date(calendar.getTimeInMillis() + session.getSessionTimeOutMs());

        stopAction = getIntent().getStringExtra("SessionEndedAction");
        otherPartyLeftMessage = getIntent().getStringExtra("OtherPartyLeftMessage");

        Log.i(TAG, "Starting Video Session " + session);

        if(session.isTest()) {
            ((TextView) findViewById(R.id.incoming_video_status)).setText(getString(R.string.please_wait_test));
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i(TAG, "Resuming Video Session Activity." );
        final TextureView incomingView = findViewById(R.id.incoming_texture_view);
        final TextureView previewView = findViewById(R.id.preview_texture_view);
        // A new listener is built on each resume, and this activity serves as both its start and
        // its stop callback.
        mtvListener = new MultiTextureViewListener(previewView, incomingView, this, this);
        mtvListener.startWhenAllTexturesAreReady();

    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.i(TAG, "Pausing Video Session Activity. MTV Listener: " + mtvListener);
        // A pause finishes with an OK result.
        cleanupAndClose(Activity.RESULT_OK);
    }

    /**
     * finish and setResult run only while mtvListener is set, so the first close wins. If a
     * no-data timeout closes with RESULT_NO_DATA, the onPause that follows finds mtvListener null
     * and keeps that code. Clearing the receiver fields stops a second call from unregistering
     * them again.
     */
    private synchronized void cleanupAndClose(int resultCode){
        if(sessionEndedBroadcastReceiver != null) {
            unregisterReceiver(sessionEndedBroadcastReceiver);
            sessionEndedBroadcastReceiver = null;
        }
        if(mtvListener != null) {
            mtvListener.stop();
            mtvListener = null;

            setResult(resultCode);
            if (getParent() != null) {
                getParent().setResult(resultCode);
            }
            finish();

        }
        if(headphonePlugBroadcastReceiver != null) {
                unregisterReceiver(headphonePlugBroadcastReceiver);
                headphonePlugBroadcastReceiver = null;
        }
    }

    @Override
    public void start(SurfaceTextureDetails previewSurface, SurfaceTextureDetails incomingSurface) {

        startHeadsetPlugBroadcastReceiver();
        if(stopAction != null) {
            Log.i(TAG, "start: Registering receiver for action: " + stopAction);
            sessionEndedBroadcastReceiver = new SessionEndedBroadcastReceiver(this);
            registerReceiver(sessionEndedBroadcastReceiver, new IntentFilter(stopAction));
        } else {
            Log.i(TAG, "start: Skipping broad cast receiver for stop action");
        }
        final VideoSession session = (VideoSession) getIntent().getSerializableExtra("Session");
        Log.i(TAG, "Starting Video Session " + session);

        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Saved so stop can restore it. Without a wired headset, audio goes to the speaker.
        speakerPhoneState = audioManager.isSpeakerphoneOn();
        if(!audioManager.isWiredHeadsetOn()) {
            Log.i(TAG, "No wired head set on - Turning on speaker phone.");
            audioManager.setSpeakerphoneOn(true);
        } else {
            Log.i(TAG, "Wired head set on - speaker phone not turned on.");
        }

        videoSessionManager = new VideoSessionManager(session,
                new OnDataReceivedListener() {

                    @Override
                    public void onData(boolean isAudioData) {
                        onDataReceived(isAudioData);
                    }
                },
                new OnParticipantLeaveListener() {
                    @Override
                    public void otherParticipantLeft() {
                        // Posted to the UI thread because onOtherPartyLeave shows a Snackbar or
                        // finishes the activity.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                onOtherPartyLeave();
                            }
                        });
                    }
                },this::onConnect, this::onTimeOut);
        videoSessionManager.start(previewSurface, incomingSurface, RenderScript.create(this));

        // The no-argument Handler uses the looper of the thread that calls start, so timeouts run
        // there.
        handler = new Handler();

        // Only one timer is set. A positive no-data timeout wins, and the session timeout applies
        // only when it is zero or less: with 30,000 and 600,000 ms, only the 30-second check runs.
        if(session.getNoDataReceiveTimeout() > 0) {
            setupTimeOut(session.getNoDataReceiveTimeout(), RESULT_NO_DATA, true);
        } else if (session.getSessionTimeOutMs() > 0){
            setupTimeOut(session.getSessionTimeOutMs(), RESULT_SESSION_OVER, false);
        }
    }

    private void onTimeOut() {
        // The manager's timeout is moved to the UI thread before closing.
        runOnUiThread(() -> cleanupAndClose(RESULT_SESSION_TIMEOUT));
    }

    private void onConnect() {
        runOnUiThread(() -> ((TextView) findViewById(R.id.incoming_video_status)).setText(getString(R.string.please_wait)));
    }

    private void onOtherPartyLeave() {
        // With no message the screen closes at once. With one, an indefinite Snackbar appears that
        // the next video packet dismisses, and near the session end the screen stays open without
        // it.
        if(otherPartyLeftMessage == null) {
            cleanupAndClose(RESULT_OTHER_PARTY_LEFT);
        } else {
            if(!isCloseToEndOfSession()) {
                 snack = Snackbar.make(findViewById(R.id.incoming_texture_view), otherPartyLeftMessage, Snackbar.LENGTH_INDEFINITE);
                snack.show();
            }
        }
    }

    private void onDataReceived(boolean isAudio) {
        // Set before the post, so a timeout check sees it even if the post has not run yet.
        dataReceived = true;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Audio only marks data as received. Video also hides the waiting text, broadcasts
                // DATA_RECEIVED_ACTION locally and clears the other-party-left Snackbar.
                if(!isAudio) {
                    ((TextView) findViewById(R.id.incoming_video_status)).setVisibility(View.GONE);
                    Intent intent = new Intent(DATA_RECEIVED_ACTION);
                    LocalBroadcastManager.getInstance(VideoSessionActivity.this).sendBroadcast(intent);
                    if(snack != null){
                        snack.dismiss();
                        snack = null;
                    }
                }
            }
        });
    }


    private void setupTimeOut(long timeOutMs, final int resultCode, final boolean dataReceiveMatters) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                /*
                   Here we respect data received matters or not.
                   If it does not matter that we have not received data we can go ahead and close.
                 */
                if(dataReceiveMatters) {
                    // When data matters, the screen closes only if nothing arrived within
                    // timeOutMs. A first packet at 5 s means nothing happens at 30 s, and no later
                    // timer exists.
                    if(!dataReceived) {
                        cleanupAndClose(resultCode);
                    }
                } else{
                    cleanupAndClose(resultCode);
                }
            }
        }, timeOutMs);
    }

    /**
     * Assumes start ran, since videoSessionManager is only set there.
     */
    @Override
    public void stop() {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        audioManager.setSpeakerphoneOn(speakerPhoneState);

        Log.i(TAG, "Stopping");
        videoSessionManager.stop();
        videoSessionManager = null;
    }


    @Override
    public void onHeadphoneAttach() {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        audioManager.setSpeakerphoneOn(false);
    }

    @Override
    public void onHeadphoneDetach() {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        audioManager.setSpeakerphoneOn(true);
    }


    /**
     * Called on every start, and cleanupAndClose unregisters the receiver.
     */
    private void startHeadsetPlugBroadcastReceiver() {
        // Register a notification receiver for headset plug/unplug events.
        IntentFilter headsetIntentFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        // Holds a reference to the receiver so that it can be unregistered.
        headphonePlugBroadcastReceiver = new HeadphonePlugBroadcastReceiver(this);
        registerReceiver(headphonePlugBroadcastReceiver, headsetIntentFilter);
    }

}
