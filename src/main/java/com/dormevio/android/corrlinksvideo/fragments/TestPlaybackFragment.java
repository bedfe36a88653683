/*
 * Builds a test-mode session start request from the TestState in the fragment arguments and posts
 * it as JSON to "api/Session" on a background AsyncTask. On success it launches
 * VideoSessionActivity with a VideoSession built from the returned endpoint. The startSessionTask
 * field allows only one request at a time and is shared by the lifecycle callbacks: onStop cancels
 * a pending request and sets resendOnStart so that onStart sends it again, and onDestroy cancels
 * it. When the session activity returns, onActivityResult maps the result code to a log message
 * and, depending on the code, finishes the activity, moves to a playback confirmation screen, or
 * records a failed recorded-video result and opens the results screen after an error dialog.
 */
package com.dormevio.android.corrlinksvideo.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.selnerix.atgav.VideoEncoderConfiguration;
import com.selnerix.atgav.VideoSession;
import com.selnerix.atgav.activities.VideoSessionActivity;
import com.dormevio.android.corrlinksvideo.R;
import com.dormevio.android.corrlinksvideo.client.AudioVideoTestResult;
import com.dormevio.android.corrlinksvideo.client.AudioVideoTestType;
import com.dormevio.android.corrlinksvideo.client.JsonService;
import com.dormevio.android.corrlinksvideo.client.SessionStartRequest;
import com.dormevio.android.corrlinksvideo.client.SessionStartResponse;
import com.dormevio.android.corrlinksvideo.client.StopInformation;
import com.dormevio.android.corrlinksvideo.client.TestState;
import com.dormevio.android.corrlinksvideo.client.UtilityService;
import com.dormevio.android.corrlinksvideo.common.ApplicationSharedPreferences;
import com.dormevio.android.corrlinksvideo.common.CustomAlertBoxFragment;
import com.dormevio.android.corrlinksvideo.common.SessionInformation;

import java.net.InetSocketAddress;

/** Plays the recorded video using the video session and Video Session activity */
public class TestPlaybackFragment extends Fragment {

    private static final String TAG = "Test Playback Fragment";
    /**
     * Request code passed to startActivityForResult; onActivityResult ignores any result that
     * carries a different code.
     */
    private static final int START_SESSION_REQUEST_CODE = 1;
    /**
     * Bundle key for the TestState, which is set only by newInstance and read by
     * startSessionService and onActivityResult through getArguments() with no null check, so the
     * fragment has to be created through newInstance.
     */
    private static final String ARG_TEST_STATE = "testState";
    /**
     * Container faded in and out by showProgress; statusMessageTextView inside it shows the
     * connecting message.
     */
    private View statusView;
    private TextView statusMessageTextView;
    /**
     * Non-null only while a request is in flight. It is cleared in onPostExecute, onCancelled and
     * onStop, so a new request can start later.
     */
    private StartSessionTask startSessionTask = null;
    private boolean resendOnStart = false;   // set when onStop cancelled the start request
    /**
     * Created in onAttach, which runs before onCreateView, and read in onPostExecute for the
     * encoder settings.
     */
    private ApplicationSharedPreferences applicationSharedPreferences;

    /**
     * Stores the TestState as a Parcelable argument so it survives fragment recreation and can be
     * read again later.
     */
    public static Fragment newInstance(TestState testState)
    {
        TestPlaybackFragment fragment = new TestPlaybackFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_TEST_STATE, testState);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // cancel(true) also interrupts the background HTTP call if it is running; the task then
        // runs onCancelled instead of onPostExecute.
        if (startSessionTask != null) {
            startSessionTask.cancel(true);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Needs a Context, so it is built here rather than at construction.
        applicationSharedPreferences = new ApplicationSharedPreferences(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActivity().setTitle("Test Playback");
        View view = inflater.inflate(R.layout.test_video, container, false);
        statusView = view.findViewById(R.id.status_layout);
        statusMessageTextView = view.findViewById(R.id.status_message);

        // A request is sent every time the view is created; the startSessionTask guard stops a
        // second one while the first is still pending.
        startSessionService();
        return view;
    }

    public void startSessionService() {
        showProgress(true);
        // The progress view has already been shown when the call returns early, so it stays
        // visible until the pending task finishes.
        if (startSessionTask != null) {
            return;
        }
        TestState testState = getArguments().getParcelable(ARG_TEST_STATE);
        showProgress(true);
        SessionStartRequest request = new SessionStartRequest();
        // The request is marked as test mode for an already completed recording; these flags are
        // serialized into the JSON body as they are.
        request.testMode = true;
        request.testRecordingComplete = true;

        // Location code, token and account details come from the TestState that the earlier test
        // steps filled in.
        request.locationCode = testState.validateLocationCode;
        request.token = testState.testToken;
        request.optionalAccountDetails = testState.accountDetails;
        request.skipControlChannel = true;
        request.useEndPointDiscovery = true;
        request.useReflexivePorts = true;
        statusMessageTextView.setText(R.string.Test_PleaseWaitConnectingToServer);
        // The field is set before execute, so any call made while this task runs returns at the
        // guard.
        startSessionTask = new StartSessionTask();
        startSessionTask.execute(request);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Leaving the screen abandons the request, so the session activity is never launched for
        // it; onStart sends it again.
        if (startSessionTask != null) {
            startSessionTask.cancel(true);
            // Cleared at once rather than left for onCancelled, which runs later on the main
            // thread.
            startSessionTask = null;
            resendOnStart = true;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Only onStop sets the flag, so the first onStart after view creation does nothing and the
        // request from onCreateView stands.
        if (resendOnStart) {
            resendOnStart = false;
            startSessionService();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        // Read here, outside the posted block, and captured by the lambdas below, including the
        // dialog button handler.
        TestState testState = getArguments().getParcelable(ARG_TEST_STATE);
        if (requestCode == START_SESSION_REQUEST_CODE)
        {
            // Handler() binds to the current thread's looper, so the block runs as a later
            // main-thread message after onActivityResult has returned, and the transactions and
            // dialog below run from there.
            new Handler().post(() -> {
                String message;
                switch (resultCode) { // For information
                    // The outcome is only logged and the screen does not change.
                    case VideoSessionActivity.RESULT_SESSION_OVER:
                        message = getString(R.string.video_session_over);
                        break;

                    // The whole test activity is closed, not just this fragment.
                    case Activity.RESULT_CANCELED:
                        message = getString(R.string.video_session_cancelled);
                        getActivity().finish();
                        break;

                    // Replaces this fragment in content_frame with the playback confirmation
                    // screen, which receives the activity and testState through initialize.
                    case VideoSessionActivity.RESULT_OTHER_PARTY_LEFT:

                        message = getString(R.string.video_session_party_left);
                        TestPlaybackConfirmationFragment confirmationFragment = new TestPlaybackConfirmationFragment();
                        confirmationFragment.initialize(getActivity(), testState);
                        getActivity().getSupportFragmentManager().beginTransaction()
                                .replace(R.id.content_frame, confirmationFragment)
                                .commit();
                        break;

                    // Shows a firewall error dialog whose Close button records the result and
                    // opens the results screen; closing the dialog any other way does neither.
                    case VideoSessionActivity.RESULT_NO_DATA:
                        message = getString(R.string.video_session_no_data);
                        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                        dialog.setTitle(getResources().getString(R.string.Error_Failure));
                        dialog.setMessage(getString(R.string.Error_Firewall));
                        dialog.setCancelable(true);
                        dialog.setPositiveButton(getResources().getString(R.string.Button_Close),
                                (closedDialog, which) -> {
                                    // Both flags false record the recorded-video test as failed
                                    // before TestResultsFragment ends the test and stores its
                                    // results.
                                    AudioVideoTestResult result = new AudioVideoTestResult();
                            testState.setAudioVideoTestResult(AudioVideoTestType.RecordedVideo, result.RecordedVideo(false, false, getContext()));
                            Fragment fragment = TestResultsFragment.newInstance(testState);
                            getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
                        });
                         dialog.create().show();
                        break;

                    // Activity.RESULT_OK is -1, so it cannot collide with the result codes above.
                    case Activity.RESULT_OK:
                        message = getString(R.string.action_refresh);
                        break;

                    // Any other code, including unknown ones from the session activity, is only
                    // logged.
                    default:
                        message = getString(R.string.video_session_unknown_result);
                }
                // Every branch logs at error level, including the normal outcomes.
                Log.e(TAG, message);
            });

        }
    }



    /**
     * Shows or hides the progress UI.
     */
    private void showProgress(final boolean show) {
        // The view is made visible before the fade so that a fade-in can be seen; on hide it is
        // set to GONE only in onAnimationEnd, after alpha reaches 0, so it fades out before it is
        // removed from layout.
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
        statusView.setVisibility(View.VISIBLE);
        statusView.animate().setDuration(shortAnimTime)
                .alpha(show ? 1 : 0)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        statusView.setVisibility(show ? View.VISIBLE : View.GONE);
                    }
                });
    }

    /**
     * Asynchronously requests a test playback session from the server.
     */
    protected class StartSessionTask extends AsyncTask<SessionStartRequest, Void, SessionStartResponse>
    {
        @Override
        protected SessionStartResponse doInBackground(SessionStartRequest... params) {
            // Only the first request is used; startSessionService always passes exactly one.
            SessionStartRequest request = params[0];
            // Returned only on the error path; on that path it is replaced with a fresh object
            // that carries stopInformation.
            SessionStartResponse response = new SessionStartResponse();
            try
            {
                String json = JsonService.getInstance().toJson(request);
                String responseString = UtilityService.getInstance().getHttpPost("api/Session", json);
                // On success the parsed server response is returned directly, and onPostExecute
                // still checks it for null.
                return JsonService.getInstance().fromJson(responseString, SessionStartResponse.class);
            }
            catch (Exception exception)
            {
                // Any failure, from serialization, the HTTP post or parsing, becomes a response
                // with a stop message, so onPostExecute shows it in an alert instead of launching
                // a session.
                Log.e(TAG, "Error checking for playback test video", exception);
                response = new SessionStartResponse();
                response.stopInformation = new StopInformation();
                response.stopInformation.message = getString(R.string.upgrade_check_failed);
            }
            return response;
        }

        @Override
        protected void onPostExecute(SessionStartResponse response)
        {
            // Cleared first, so a later startSessionService call can send a new request.
            startSessionTask = null;
            showProgress(false);
            if (response != null) {
                // A stop message takes priority over any session information; a response with
                // neither shows nothing and launches nothing, and the progress view stays hidden.
                if (response.stopInformation != null
                        && response.stopInformation.message != null) {
                    String message = "Error Occurred.";
                    if (response.stopInformation.message != null) {
                        message = response.stopInformation.message;
                    }
                        CustomAlertBoxFragment.show(getActivity(), message, true);
                } else {
                    if (response.sessionInformation != null) {
                        SessionInformation information = response.sessionInformation;
                        // Server-assigned address and port for the media session.
                        InetSocketAddress endPoint = new InetSocketAddress(information.destinationIpAddress, information.port);
                        InetSocketAddress selfEndPoint = endPoint;
                        // With the firewall option on, the local endpoint uses the same address
                        // but the port shifted by 10000; for example, port 5000 becomes 15000.
                        // Otherwise it is the server endpoint itself.
                        if (UtilityService.getInstance().isFirewallEnabled()) {
                            selfEndPoint = new InetSocketAddress(information.destinationIpAddress, information.port + 10000);
                        }
                        // The three encoder values come from the user's stored preferences.
                        VideoEncoderConfiguration videoEncoderConfiguration =
                                new VideoEncoderConfiguration(applicationSharedPreferences.getVideoEncoderMinQ(),
                                        applicationSharedPreferences.getVideoEncoderMaxQ(),
                                        applicationSharedPreferences.getVideoEncoderBitRate());

                        // Only selfEndPoint is passed, so endPoint has effect only as its default;
                        // the session ID and MTU come from the server response.
                        VideoSession videoSession =
                                new VideoSession(selfEndPoint, information.sessionId, true, true,
                                        information.mtu, 60000, videoEncoderConfiguration, null);
                        Intent intent = new Intent(getActivity(), VideoSessionActivity.class);
                        intent.putExtra("Session", videoSession);

                        // The session activity's result comes back to onActivityResult with
                        // START_SESSION_REQUEST_CODE.
                        startActivityForResult(intent, START_SESSION_REQUEST_CODE);

                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
            // Runs instead of onPostExecute after cancel, so no alert is shown and no session is
            // launched for a cancelled request.
            startSessionTask = null;
        }
    }
}
