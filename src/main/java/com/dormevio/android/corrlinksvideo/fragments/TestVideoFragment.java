/*
 * Runs the video test. When its view is created it sends a test-mode session-start request to the
 * server on a background task. On success it launches a video session activity, set up from the
 * server's session details and the stored encoder preferences. The result code from that activity
 * decides what happens next: the host activity finishes, a firewall error dialog leads to the
 * results screen, or a confirmation screen replaces this fragment. The pending task is kept in a
 * field shared with the lifecycle callbacks, so a request cancelled in onStop is sent again from
 * onStart. The fragment must be built through newInstance so that its arguments carry the
 * TestState.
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

public class TestVideoFragment extends Fragment {
    private static final String TAG = TestVideoFragment.class.getCanonicalName();
    /**
     * Bundle key under which newInstance stores the TestState parcelable; startSessionService and
     * onActivityResult read it back with the same key.
     */
    private static final String ARG_TEST_STATE = "testState";
    /**
     * This is non-null while a start request is in flight. It is cleared in onPostExecute,
     * onCancelled and onStop, which lets startSessionService send a new request afterwards.
     */
    private StartSessionTask startSessionTask = null;

    private View statusView;
    private TextView statusMessageTextView;

    private Activity activity;
    private boolean resendOnStart = false;   // set when onStop cancelled the start request
    private ApplicationSharedPreferences applicationSharedPreferences;

    /**
     * Request code passed to startActivityForResult; onActivityResult acts only on results that
     * carry this code.
     */
    private static final int START_SESSION_REQUEST_CODE = 1;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.applicationSharedPreferences = new ApplicationSharedPreferences(context);
        // The cast requires the host context to be an Activity, otherwise attaching throws
        // ClassCastException; the close button of the firewall dialog later passes this field when
        // it builds the test results.
        this.activity = (Activity) context;
    }

    @Override
    public void onStop(){
        super.onStop();

        // After cancel, onPostExecute does not run for this request, so no alert or session
        // activity appears once the fragment has stopped; onStart sends it again.
        if (this.startSessionTask != null) {
            this.startSessionTask.cancel(true);
            this.startSessionTask = null;
            this.resendOnStart = true;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (resendOnStart) {
            // The flag is cleared before resending, so a later onStart with no cancelled request
            // sends nothing.
            resendOnStart = false;
            startSessionService();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActivity().setTitle("Test Video");

        final View view = inflater.inflate(R.layout.test_video, container, false);
        this.statusView = view.findViewById(R.id.status_layout);
        this.statusMessageTextView = view.findViewById(R.id.status_message);

        // The request is sent only after both status views are bound, because startSessionService
        // writes to statusMessageTextView and showProgress animates statusView.
        this.startSessionService();

        return view;
    }

    /**
     * Shows the progress overlay first, even when a request is already pending and the method
     * returns early. Otherwise it builds a test-mode request from the TestState argument and runs
     * it on a new StartSessionTask.
     */
    public void startSessionService() {
        showProgress(true);

        if (this.startSessionTask != null) {
            return;
        }

        // getArguments returns null if the fragment was not created through newInstance, and the
        // field reads below then throw.
        TestState testState = getArguments().getParcelable(ARG_TEST_STATE);

        showProgress(true);
        SessionStartRequest sessionStartRequest = new SessionStartRequest();
        sessionStartRequest.testMode = true;
        sessionStartRequest.testRecordingComplete = false;
        sessionStartRequest.locationCode = testState.validateLocationCode;
        sessionStartRequest.token = testState.testToken;
        sessionStartRequest.optionalAccountDetails = testState.accountDetails;

        sessionStartRequest.skipControlChannel = true;
        sessionStartRequest.useEndPointDiscovery = true;
        sessionStartRequest.useReflexivePorts = true;


        statusMessageTextView.setText(R.string.Test_PleaseWaitConnectingToServer);

        // The task is stored before execute, so a second call made before the background work even
        // starts returns at the null check above.
        startSessionTask = new StartSessionTask();
        startSessionTask.execute(sessionStartRequest);
    }

    /**
     * The inner task reads the fragment's fields and resources. doInBackground runs on a worker
     * thread, while onPostExecute and onCancelled run on the main thread.
     */
    protected class StartSessionTask extends AsyncTask<SessionStartRequest, Void, SessionStartResponse> {
        @Override
        protected SessionStartResponse doInBackground(SessionStartRequest... params) {
            SessionStartRequest request = params[0];
            SessionStartResponse response = new SessionStartResponse();
            try {
                // Serializes the request to JSON, posts it to the relative path api/Session, and
                // parses the reply back into a SessionStartResponse.
                String json = JsonService.getInstance().toJson(request);

                final String path = "api/Session";
                String responseString = UtilityService.getInstance().getHttpPost(path, json);
                response = JsonService.getInstance().fromJson(responseString, SessionStartResponse.class);
            } catch (Exception ex) {
                Log.e(TAG, "Error checking for start test video", ex);
                response = new SessionStartResponse();
                response.stopInformation = new StopInformation();
                response.stopInformation.message = getString(R.string.upgrade_check_failed);
            }

            return response;
        }

        @Override
        protected void onPostExecute(final SessionStartResponse response) {
            // The field is cleared before any early return below, so every outcome lets a new
            // request go out.
            startSessionTask = null;
            showProgress(false);

            if (response == null) {
                return;
            }

            // Here is the place to interpret the response and start the video client session.
            // Stop information can be in the response so the session shouldn't start.
            // This error message needs to be shown to the user.
            if ((response.stopInformation != null) && (response.stopInformation.message != null)) {
                String message = "Error Occurred.";
                if (response.stopInformation.message != null) {
                    message = response.stopInformation.message;
                }
                CustomAlertBoxFragment.show(getActivity(), message, true);
                return;
            }

            // With neither a stop message nor session information, nothing more happens and only
            // the hidden progress overlay changes.
            if (response.sessionInformation == null) {
                return;
            }

            SessionInformation serverSessionInformation = response.sessionInformation;
            InetSocketAddress serverEndpoint = new InetSocketAddress(
                    serverSessionInformation.destinationIpAddress,
                    serverSessionInformation.port);
            InetSocketAddress endpoint = null;

            // With the firewall setting on, video goes to the same address at the port plus 10000,
            // so port 5000 becomes 15000; otherwise the server endpoint is used as is.
            if (UtilityService.getInstance().isFirewallEnabled()) {
                endpoint = new InetSocketAddress(serverSessionInformation.destinationIpAddress,
                        serverSessionInformation.port + 10000);
            } else {
                endpoint = serverEndpoint;
            }

            // The encoder's quality range and bit rate come from stored preferences, not from the
            // server response.
            VideoEncoderConfiguration encoderConfiguration = new VideoEncoderConfiguration(
                    applicationSharedPreferences.getVideoEncoderMinQ(),
                    applicationSharedPreferences.getVideoEncoderMaxQ(),
                    applicationSharedPreferences.getVideoEncoderBitRate()
            );

            int mtu = serverSessionInformation.mtu;

            // The session carries the chosen endpoint plus the server's session id and mtu. It is
            // passed to VideoSessionActivity as the Session extra, and that activity's result
            // comes back through onActivityResult with START_SESSION_REQUEST_CODE.
            VideoSession videoSession = new VideoSession(endpoint,
                    serverSessionInformation.sessionId,
                    true,
                    false,
                    mtu,
                    6000,
                    encoderConfiguration,
                    null);
            Intent intent = new Intent(getActivity(), VideoSessionActivity.class);
            intent.putExtra("Session", videoSession);

            startActivityForResult(intent, START_SESSION_REQUEST_CODE);
        }

        @Override
        protected void onCancelled() {
            startSessionTask = null;
        }
    }

    /**
     * Package-private factory that stores the TestState in the fragment's arguments, where later
     * reads expect it.
     */
    static TestVideoFragment newInstance(TestState testState) {
        TestVideoFragment fragment = new TestVideoFragment();

        Bundle args = new Bundle();
        args.putParcelable(ARG_TEST_STATE, testState);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Read outside the posted block so that both lambdas below can use it.
        final TestState testState = getArguments().getParcelable(ARG_TEST_STATE);

        if (requestCode == START_SESSION_REQUEST_CODE) {
            // The handler is bound to the main looper because onActivityResult runs there. Posting
            // moves the dialog and fragment transactions into a later message on that looper.
            Handler handler = new Handler();
            handler.post(() -> {
                String message = "";
                // Result codes returned by the video session activity.
                switch (resultCode) {
                    // Both a normal finish and a cancel close the host activity.
                    case Activity.RESULT_OK:
                        message = getString(R.string.action_refresh);
                        getActivity().finish();
                        break;
                    case Activity.RESULT_CANCELED:
                        message = getString(R.string.video_session_cancelled);
                        getActivity().finish();
                        break;
                    // No data from the session shows the firewall error. Closing that dialog
                    // records both video test types with results built from false, false, then
                    // replaces this screen with TestResultsFragment.
                    case VideoSessionActivity.RESULT_NO_DATA:
                        message = getString(R.string.video_session_no_data);

                        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                        dialog.setTitle(getResources().getString(R.string.Error_Failure));
                        dialog.setMessage(getString(R.string.Error_Firewall));
                        dialog.setCancelable(true);
                        dialog.setPositiveButton(getResources().getString(R.string.Button_Close),
                                (closedDialog, which) -> {
                                    AudioVideoTestResult audioVideoTestResult = new AudioVideoTestResult();

                                    testState.setAudioVideoTestResult(AudioVideoTestType.InstructionVideo,
                                            audioVideoTestResult.InstructedVideo(false,
                                                    false,
                                                    this.activity));
                                    testState.setAudioVideoTestResult(AudioVideoTestType.RecordedVideo,
                                            audioVideoTestResult.RecordedVideo(false,
                                                    false,
                                                    this.activity));
                                    Fragment fragment = TestResultsFragment.newInstance(testState);

                                    getFragmentManager().beginTransaction()
                                            .replace(R.id.content_frame, fragment)
                                            .commit();
                                });

                        AlertDialog alert = dialog.create();
                        alert.show();
                        break;
                    // Only the log message is set; the screen stays as it is.
                    case VideoSessionActivity.RESULT_SESSION_OVER:
                        message = getString(R.string.video_session_over);
                        break;
                    // The same TestState is passed on to TestVideoConfirmationFragment, which
                    // replaces this fragment.
                    case VideoSessionActivity.RESULT_OTHER_PARTY_LEFT:
                        message = getString(R.string.video_session_party_left);
                        Fragment resultsFragment = TestVideoConfirmationFragment.newInstance(testState);

                        getActivity().getSupportFragmentManager().beginTransaction()
                                .replace(R.id.content_frame, resultsFragment)
                                .commit();
                        break;
                    default:
                        message = getString(R.string.video_session_unknown_result);
                }

                // Each branch's message, the successful one included, goes to the error log.
                Log.e(TAG, message);
            });
        }
    }

    /**
     * Makes the status view visible so that a fade-in can start from a hidden view. It then
     * animates alpha to 1 or 0 over the platform's short animation time, and sets GONE at the end
     * of a fade-out.
     */
    private void showProgress(final boolean show) {
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        statusView.setVisibility(View.VISIBLE);
        statusView.animate().setDuration(shortAnimTime).alpha(
                show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                statusView.setVisibility(show ? View.VISIBLE
                        : View.GONE);
            }
        });
    }
}
