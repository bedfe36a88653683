/*
 * Runs a network speed test before a video visit, counts down to the visit's join time, then asks
 * the server to start the session and launches the video screen. onCreate reads the login data and
 * visit from intent JSON and, with camera and microphone permission, starts a background thread.
 * That thread runs the test and then doneTesting, which posts to handler. handler shows a
 * slow-network warning or goes straight to the countdown, whose ticks call updateCountdown until
 * the join time arrives and StartSessionTask posts the request. testSuccessful is written by
 * storeTestResultHandler and read by doneTesting; onStop cancels the countdown, request and test,
 * and onRestart resumes the countdown or resends the request.
 */
package com.dormevio.android.corrlinksvideo.activities;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.selnerix.atgav.ControlInformation;
import com.selnerix.atgav.VideoEncoderConfiguration;
import com.selnerix.atgav.VideoSession;
import com.selnerix.atgav.activities.VideoSessionActivity;
import com.dormevio.android.corrlinksvideo.R;
import com.dormevio.android.corrlinksvideo.client.AccountDetails;
import com.dormevio.android.corrlinksvideo.client.JsonService;
import com.dormevio.android.corrlinksvideo.client.LoginViewLoginData;
import com.dormevio.android.corrlinksvideo.client.NetworkTestResult;
import com.dormevio.android.corrlinksvideo.client.NetworkTestService;
import com.dormevio.android.corrlinksvideo.client.SessionStartRequest;
import com.dormevio.android.corrlinksvideo.client.SessionStartResponse;
import com.dormevio.android.corrlinksvideo.client.SpeedTestRequest;
import com.dormevio.android.corrlinksvideo.client.StopInformation;
import com.dormevio.android.corrlinksvideo.client.StoreSpeedTestResultRequest;
import com.dormevio.android.corrlinksvideo.client.StoreSpeedTestResultResponse;
import com.dormevio.android.corrlinksvideo.client.UpcomingVideoSession;
import com.dormevio.android.corrlinksvideo.client.UtilityService;
import com.dormevio.android.corrlinksvideo.common.ApplicationSharedPreferences;
import com.dormevio.android.corrlinksvideo.common.ControlChannelInformation;
import com.dormevio.android.corrlinksvideo.common.CustomAlertBoxFragment;
import com.dormevio.android.corrlinksvideo.common.SessionInformation;
import com.dormevio.android.corrlinksvideo.fragments.PermissionFragment;

import java.net.InetSocketAddress;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

public class JoinSessionActivity extends AppCompatActivity  {
    private static final String TAG = JoinSessionActivity.class.getSimpleName();
    /**
     * Checked by onCreate, updateCountdown and the timer's onFinish; while true, no countdown
     * continues and no start request is sent.
     */
    private Boolean closingSession = false;
    private static final Logger logger = Logger.getLogger(LoginActivity.class.getName());
    private UpcomingVideoSession sessionToJoin;
    private AccountDetails accountDetails;
    /**
     * Base time for both interval methods: the visit's join and end offsets, in seconds, count
     * from this moment, so a null here makes both intervals null.
     */
    private Date loginDate;
    /**
     * Background thread running the network test; onStop and onBackPressed interrupt it, and
     * doneTesting does nothing once its interrupt flag is set.
     */
    private Thread runTestThread = null;
    public ProgressBar progressBar;
    private LinearLayout statusViewLayout;
    private LinearLayout formView;
    private TextView statusMessageTextView;
    private TextView headerTextView;
    private TextView countDownTextView;
    /**
     * Non-null while a join countdown is pending; stopCountdown cancels and clears it, while
     * onStop only cancels it so that onRestart can tell a countdown was running.
     */
    private CustomCountDownTimer countDownTimer;

    /**
     * Non-null only while a start request is in flight; onPostExecute and onCancelled clear it, so
     * onStop only flags requests that had not finished.
     */
    private StartSessionTask startSessionTask = null;
    /** Set when onStop cancels a start request in flight; onRestart sends it again. */
    private boolean startSessionCancelled = false;
    private ApplicationSharedPreferences applicationSharedPreferences;
    private UtilityService utilityService;
    private NetworkTestService networkTestService;
    /**
     * Tags the video screen launch so onActivityResult can pick out its result.
     */
    private static final int START_SESSION_REQUEST_CODE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.join_session);
        utilityService = UtilityService.getInstance(this);
        applicationSharedPreferences = new ApplicationSharedPreferences(this);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        progressBar = findViewById(R.id.progressBar);
        formView = findViewById(R.id.login_form);
        statusViewLayout = findViewById(R.id.status_layout);
        statusMessageTextView = findViewById(R.id.status_message);
        headerTextView = findViewById(R.id.headerTextView);
        countDownTextView = findViewById(R.id.countDownTextView);
        networkTestService = new NetworkTestService(this, progressBar);

        // the model from the loginView, contains the account details and login time.
        LoginViewLoginData loginViewModelData = JsonService.getInstance().fromJson(getIntent().getStringExtra("loginData"),  LoginViewLoginData.class);
        // A visit that fails to parse leaves this null, and onCreate then returns before any test
        // or countdown.
        sessionToJoin = JsonService.getInstance().fromJson(getIntent().getStringExtra("upcomingVideoSession"),  UpcomingVideoSession.class);

        // Without login data, loginDate stays null, so both interval methods return null and no
        // countdown can start.
        if(loginViewModelData != null) {
            this.loginDate = loginViewModelData.loginDate;
            this.accountDetails = loginViewModelData.accountDetails;
        }

        if(closingSession) {
            return;
        }

        if(sessionToJoin == null) {
            return;
        }

        // startTimeRemaining is only logged here; the countdown computes its own value once the
        // test has finished.
        Long startTimeRemaining = timeIntervalToSessionStart();
        Long endTimeRemaining = timeIntervalToSessionEnd();
        // An ended session shows the dialog and starts no network test.
        if(endTimeRemaining != null && endTimeRemaining < 0) {
            // session has ended.
            showEndSessionDialog();
            return;
        }

        logger.log(Level.INFO,"Joining session:" + sessionToJoin + "startTimeRemaining= " + startTimeRemaining + ", endTimeRemaining=" + endTimeRemaining);

        // The test needs both camera and microphone permission; otherwise the permission fragment
        // replaces the content and no test thread is created.
        if (  ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            // doneTesting is called as soon as networkTestService.run returns, so the test runs
            // off the main thread; showProgress hands its view work to the UI thread, so calling
            // it from here is allowed.
            runTestThread = new Thread(() -> {
                showProgress(true);
                runAllTests();
            });
            runTestThread.start();
        }

        else {
            showPermission();
        }

    }

    @Override
    public void onResume() {
        super.onResume();

    }

    /**
     * A join countdown that onStop stopped counts on, and a start request that it cancelled is sent
     * again: either starts the visit at once when its time has come.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // A non-null timer means onStop cancelled a running countdown. startCountdown builds a new
        // timer from the time remaining now instead of resuming the old one, and updateCountdown
        // sends the request at once if the join time passed while the screen was stopped. After
        // the video screen returns, the countdown was already stopped and the request finished, so
        // neither condition holds and nothing restarts.
        if (countDownTimer != null || startSessionCancelled) {
            startSessionCancelled = false;
            startCountdown();
            updateCountdown();
        }
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed finishes the screen; the steps below stop the work it left running.
        super.onBackPressed();
        cancelNetworkTest();
        stopCountdown();
        if(startSessionTask != null)
            startSessionTask.cancel(true);

        if (networkTestService.running) {
            networkTestService.abort();
        }
        if(runTestThread != null)
            if(runTestThread.isAlive())
                runTestThread.interrupt();
    }

    /**
     * While the test runs, it is only aborted here and the thread's doneTesting later sees the
     * abort and finishes the screen; with no test running, the screen finishes directly.
     */
    private void cancelNetworkTest() {
        if (networkTestService.running) {
            networkTestService.abort();
            statusMessageTextView.setText(getResources().getText(R.string.Test_CancellingNetworkTest));
        } else {
            finish();
        }
    }

    /**
     * Runs after the test and on each timer tick. For example, with 90,500 ms to join and an hour
     * to the end, it shows "01:30" and does nothing else; with -200 ms to join and 1,000 ms to the
     * end, it stops the timer and sends the start request. Once the join time has passed,
     * countdownText gives null.
     */
    private void updateCountdown() {
        if(closingSession) {
            headerTextView.setText("");
            countDownTextView.setText("");
            stopCountdown();
            return;
        }
        Long startTimeRemaining = timeIntervalToSessionStart();
        Long endTimeRemaining = timeIntervalToSessionEnd();
        if (startTimeRemaining == null || endTimeRemaining == null) {
            stopCountdown();
            return;
        }
        countDownTextView.setText(countdownText(startTimeRemaining));
        if(endTimeRemaining < 0) {
        // session has ended.
           showEndSessionDialog();
        }
        else if (startTimeRemaining <= 0 && endTimeRemaining > 0 && !closingSession) {
            stopCountdown();
            startSessionTask();
        }
    }

    /**
     * The request carries the visit's location code, token and visit id plus the account details;
     * the other flags have the same fixed values on every join. Both status texts are set in the
     * same call on the main thread, so only the connecting message is shown.
     */
    private void startSessionTask() {

        this.showProgress(true);
        statusMessageTextView.setText(getResources().getString(R.string.Session_PleaseWait));

        SessionStartRequest sessionStartRequest = new SessionStartRequest();
        sessionStartRequest.testMode = false;
        sessionStartRequest.testRecordingComplete = false;
        sessionStartRequest.locationCode = sessionToJoin.locationCode;
        sessionStartRequest.token = sessionToJoin.token;
        sessionStartRequest.visitId= sessionToJoin.visitId;
        sessionStartRequest.optionalAccountDetails = accountDetails;
        sessionStartRequest.skipControlChannel = true;
        sessionStartRequest.useEndPointDiscovery = true;
        sessionStartRequest.useReflexivePorts = true;

        // send message on UI
        statusMessageTextView.setText(R.string.Test_PleaseWaitConnectingToServer);
        startSessionTask = new StartSessionTask();
        startSessionTask.execute(sessionStartRequest);
    }

    /**
     * The dialog cannot be dismissed by tapping outside it, so Close, which also finishes the
     * screen, is the only way out.
     */
    private void showEndSessionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.Session_EndedTitle));
        builder.setMessage(getResources().getString(R.string.Session_EndedMessage));
        builder.setCancelable(false);
        builder.setPositiveButton("Close", (dialog, id) -> {
                    dialog.cancel();
                    finish();
                });
        AlertDialog endSessionAlert = builder.create();
        endSessionAlert.show();

    }

    /**
     * Uses integer division, so minutes are not capped at 59: 125,700 ms gives 2 minutes and 125 %
     * 60 = 5 seconds, "02:05", while 3,725,000 ms gives "62:05". A negative value returns null.
     */
    private String countdownText(Long timeValue) {
        if (timeValue != null && timeValue < 0)
            return null;
        int minutes = Math.round(timeValue / 60000);
        int seconds = Math.round((timeValue / 1000) % 60);
        return String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds);
    }

    /**
     * Clearing the field, unlike onStop, keeps onRestart from starting the countdown again.
     */
    private void stopCountdown() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }

    /**
     * Creates a timer only while the join time is still ahead, lasting exactly the remaining time
     * and ticking each second; every caller follows with updateCountdown, which covers the case
     * where no timer was created because the join time has already passed.
     */
    private void startCountdown() {
        Long startTimeRemaining = timeIntervalToSessionStart();
        if (startTimeRemaining != null && startTimeRemaining > 0) {
            countDownTimer = new CustomCountDownTimer(startTimeRemaining, 1000);
            countDownTimer.start();
        }
    }

    /**
     * Join time is loginDate plus canJoinSessionInSecs seconds, minus the current time. For
     * example, with 300 s and 120 s already passed since login, it returns 180,000 ms; a negative
     * result means joining is already allowed. Returns null when the visit, its offset or
     * loginDate is missing.
     */
    protected Long timeIntervalToSessionStart() {
        if((sessionToJoin != null) && (sessionToJoin.canJoinSessionInSecs != null) && loginDate != null) {
            Date joinTime = new Date();
            joinTime.setTime(this.loginDate.getTime() + this.sessionToJoin.canJoinSessionInSecs * 1000); //login time plus canJoinSessionInSeconds
            return joinTime.getTime() - System.currentTimeMillis();
        }
        return null;
    }

    /**
     * Same calculation as for the join time but with sessionEndsInSecs; a negative result means
     * the visit has ended.
     */
    protected Long timeIntervalToSessionEnd() {
        if((sessionToJoin != null) && (sessionToJoin.sessionEndsInSecs != null) && loginDate != null) {
            Date endTime = new Date();
            endTime.setTime(this.loginDate.getTime() + this.sessionToJoin.sessionEndsInSecs * 1000); //login time plus sessionEndsInSeconds
            return endTime.getTime() - System.currentTimeMillis();
        }
        return null;
    }

    /**
     * Stays false unless storeTestResultHandler reports every result that has a status as
     * successful, so an empty or missing result list leads to the slow-network warning.
     */
    private boolean testSuccessful = false;

    private void runAllTests() {
        runTests();
    }

    /**
     * Each run uses a new random token, and beforeJoin marks the test as the check made before
     * joining.
     */
    private void runTests() {
        SpeedTestRequest speedTestRequest = new SpeedTestRequest();
        speedTestRequest.beforeJoin = true;
        speedTestRequest.token = UUID.randomUUID().toString();
        speedTestRequest.optionalAccountDetails = accountDetails;


        networkTestService.run(speedTestRequest);
        doneTesting();
    }

    /**
     * Runs on the test thread once the test returns. An interrupted thread means onStop or
     * onBackPressed already ran, so nothing is shown; an aborted test finishes the screen.
     * Otherwise the outcome goes to handler, which runs on the main thread and so can show
     * dialogs.
     */
    private void doneTesting() {
        if(runTestThread != null)
            if(!runTestThread.isInterrupted()) {
                if(networkTestService.aborted) {
                    finish();
                }
                else {
                    showProgress(false);
                    // handleMessage answers 0 with the slow-network dialog; any other value
                    // goes straight to the countdown.
                    if(testSuccessful)
                       handler.sendEmptyMessage(1);
                    else
                        handler.sendEmptyMessage(0);
                }

            }
    }

    public void storeResponseHandler(StoreSpeedTestResultResponse response) {
    }

    /**
     * A message is required; without one nothing is shown. A help link is opened in a viewer at
     * once and is also offered again through the Help button, while Back dismisses the dialog and
     * finishes the screen.
     */
    public void showStopInformation(StopInformation stopInformation) {
        if (stopInformation == null || stopInformation.message == null || stopInformation.message.isEmpty()) {
            return;
        }

        if (stopInformation.helpLink != null && !stopInformation.helpLink.isEmpty()) {
            Uri uri = Uri.parse(stopInformation.helpLink);
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        }

        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle(getResources().getString(R.string.Error_HasOccurred));
        alertDialog.setMessage(stopInformation.message);
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.Button_Back), (dialog, which) -> {
            dialog.dismiss();
            finish();
        });

        if (stopInformation.helpLink != null && !stopInformation.helpLink.isEmpty()) {
            String helpLink = stopInformation.helpLink;

            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getResources().getString(R.string.Button_Help), (dialog, which) -> {
                Uri uri = Uri.parse(helpLink);
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
            });

        }
        alertDialog.show();
    }

    /**
     * Copies each result into the request by type, truncating speed and time to int. The per-type
     * failed values are overwritten by the overall check below. For example, a successful ping, a
     * download with no status and a failed upload give allSuccessful false, so failed is true and
     * testSuccessful is false. A null or empty list returns null and leaves testSuccessful
     * unchanged.
     */
    public StoreSpeedTestResultRequest storeTestResultHandler(List<NetworkTestResult> results) {
        if (results == null || results.isEmpty()) {
            return null;
        }

        StoreSpeedTestResultRequest storeRequest = new StoreSpeedTestResultRequest();
        storeRequest.token = null;
        storeRequest.optionalAccountDetails = accountDetails;
        for (NetworkTestResult result : results) {
            switch (result.type) {
                case DownloadSpeed:
                    storeRequest.downloadSpeed = (int) result.speed;
                    storeRequest.failed = Boolean.FALSE.equals(result.successful);
                    break;
                case UploadSpeed:
                    storeRequest.uploadSpeed = (int) result.speed;
                    storeRequest.failed = Boolean.FALSE.equals(result.successful);
                    break;
                case PingTime:
                    storeRequest.latency = (int) result.time;
                    storeRequest.failed = Boolean.FALSE.equals(result.successful);
                    break;
                default:
                    break;
            }
        }

        // overall outcome: every result that reports a status must have succeeded
        boolean allSuccessful = true;
        for (NetworkTestResult result : results) {
            if (result.successful != null) {
                allSuccessful = allSuccessful && result.successful;
            }
        }
        storeRequest.failed = !allSuccessful;
        testSuccessful = allSuccessful;
        return storeRequest;
    }


    /**
     * Created during field initialisation with the no-argument constructor, so it is bound to the
     * main thread's looper. The value 0 shows the slow-network dialog: Join Anyway starts the
     * countdown, Back finishes the screen, and Help opens the configured speed help address when
     * one is set, then finishes the screen either way.
     */
    final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                AlertDialog alertDialog = new AlertDialog.Builder(JoinSessionActivity.this).create();
                alertDialog.setTitle(getResources().getString(R.string.Session_WarnSlowNetworkTitle));
                alertDialog.setMessage(getResources().getString(R.string.Session_WarnSlowNetworkMessage));
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.Button_JoinAnyway), (dialog, which) ->
                {
                    startCountdown();
                    updateCountdown();
                });
                alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.Button_Back), (dialog, which) -> {
                    dialog.dismiss();
                    finish();
                });
                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getResources().getString(R.string.Button_Help), (dialog, which) -> {
                    String url = utilityService.getInternetSpeedHelpUrlSetting();
                    if (url != null) {
                        Uri uri = Uri.parse(url);
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(intent);
                    }
                    finish();
                });
                alertDialog.show();
            } else {
                startCountdown();
                updateCountdown();
            }
        }
    };


    /**
     * Cross-fades the status layout and the form. Both are made visible first so that the fade can
     * be seen, and the one faded out is set to GONE when its animation ends. The duration is the
     * platform's short animation time.
     */
    public void showProgress(final boolean show) {
        runOnUiThread(() -> {
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
            statusViewLayout.setVisibility(View.VISIBLE);
            statusViewLayout.animate().setDuration(shortAnimTime)
                    .alpha(show ? 1 : 0)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            statusViewLayout.setVisibility(show ? View.VISIBLE : View.GONE);
                        }
                    });

            formView.setVisibility(View.VISIBLE);
            formView.animate().setDuration(shortAnimTime)
                    .alpha(show ? 0 : 1)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            formView.setVisibility(show ? View.GONE : View.VISIBLE);
                        }
                    });
        });
    }

    private void showPermission() {
        Fragment permissionFragment = PermissionFragment.newInstance(null);
        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, permissionFragment).commit();
    }

    /**
     * Leaving the screen, including launching the video activity, cancels the pending start
     * request and the network test, and stops the join countdown; onRestart starts the countdown
     * or the request again.
     */
    @Override
    protected void onStop() {
        // cancel returns true only for a task that had not yet completed, so startSessionCancelled
        // marks a request that onRestart must send again. The timer is cancelled but kept for
        // onRestart. The test is aborted and its thread interrupted, so doneTesting shows nothing,
        // and onRestart does not run the test again.
        super.onStop();
        if(startSessionTask != null)
            startSessionCancelled = startSessionTask.cancel(true);
        if (countDownTimer != null)
            countDownTimer.cancel();

        if (networkTestService.running) {
            networkTestService.abort();
        }
        if(runTestThread != null)
            if(runTestThread.isAlive())
                runTestThread.interrupt();
    }

    /**
     * onTick refreshes the display and can itself start the request; onFinish checks again in case
     * the last tick came before the join time. Once a tick has started the request, stopCountdown
     * has cancelled the timer, so onFinish does not run.
     */
    public class CustomCountDownTimer extends CountDownTimer {
        public CustomCountDownTimer(long startTime, long interval) {
            super(startTime, interval);
        }

        public void onFinish() {
            Long startTimeRemaining = timeIntervalToSessionStart();
            Long endTimeRemaining = timeIntervalToSessionEnd();
            if (startTimeRemaining <= 0 && endTimeRemaining > 0 && !closingSession) {
                stopCountdown();
                startSessionTask();
            }

        }

        public void onTick(long millisUntilFinished) {
            updateCountdown();
        }
    }

    /**
     * Any failure while posting or parsing is turned into a response whose stop message is the
     * upgrade_check_failed string, so onPostExecute shows an error instead of silently doing
     * nothing.
     */
    protected class StartSessionTask extends AsyncTask<SessionStartRequest, Void, SessionStartResponse> {

        @Override
        protected SessionStartResponse doInBackground(SessionStartRequest... info) {
            SessionStartRequest sessionStartRequest = info[0];

            try {
                String data = JsonService.getInstance().toJson(sessionStartRequest);
                String response = UtilityService.getInstance().getHttpPost("api/Session", data);
                return JsonService.getInstance().fromJson(response, SessionStartResponse.class);
            } catch (Exception ex) {
                Log.e(TAG, "Error checking for join Session start", ex);
                SessionStartResponse sessionStartResponse = new SessionStartResponse();
                sessionStartResponse.stopInformation = new StopInformation();
                sessionStartResponse.stopInformation.message = getString(R.string.upgrade_check_failed);
                return sessionStartResponse;
            }
        }

        @Override
        protected void onPostExecute(SessionStartResponse sessionStartResponse) {

            // Cleared first so that the onStop triggered by launching the video screen does not
            // flag this finished request as cancelled.
            startSessionTask = null;
            if (sessionStartResponse == null)
                return;

            if ((sessionStartResponse.stopInformation != null) && (sessionStartResponse.stopInformation.message != null)) {
                runOnUiThread(() -> {
                    String message = sessionStartResponse.stopInformation.message != null ? sessionStartResponse.stopInformation.message : "Error Occurred.";
                    CustomAlertBoxFragment.show(JoinSessionActivity.this, message, true);
                });
            } else if (sessionStartResponse.sessionInformation != null) {

                SessionInformation sessionInfo = sessionStartResponse.sessionInformation;
                long endTestTime = System.currentTimeMillis();
                // sessionEndsInSecs counts from the login, so the time since then is subtracted.
                Integer videoEndMilli = (int)((sessionToJoin.sessionEndsInSecs * 1000L) - (endTestTime - loginDate.getTime()));

                if (videoEndMilli != null && (videoEndMilli > 0)) {
                    // With the firewall setting on, 10000 is added to the media port and, through
                    // from, to both control ports; for example, port 5000 becomes 15000.
                    int port = 0;
                    if (UtilityService.getInstance().isFirewallEnabled()) {
                        port = 10000;
                    }

                    InetSocketAddress destination = new InetSocketAddress(sessionInfo.destinationIpAddress, sessionInfo.port + port);
                    VideoEncoderConfiguration videoEncoderConfiguration = new VideoEncoderConfiguration(applicationSharedPreferences.getVideoEncoderMinQ(),
                            applicationSharedPreferences.getVideoEncoderMaxQ(),
                            applicationSharedPreferences.getVideoEncoderBitRate());
                    // The session gets the remaining visit time in milliseconds, encoder settings
                    // from shared preferences and the control information, which from can return
                    // as null.
                    VideoSession videoSession = new VideoSession(destination, sessionInfo.sessionId, false, false, sessionInfo.mtu, videoEndMilli, videoEncoderConfiguration, from(sessionInfo.controlChannel, port));
                    // The request code ties the video screen's result to onActivityResult, and
                    // launching the screen triggers this activity's onStop.
                    VideoSessionActivity.start(JoinSessionActivity.this, videoSession, START_SESSION_REQUEST_CODE, null, null);

                }
            }

        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // Clearing the field lets a later onStop tell that no request is still pending.
            startSessionTask = null;
        }
    }

    /**
     * Returns null when the channel is absent or any of its four fields is null. Otherwise the
     * offset is added to both ports: ports 6000 and 6001 with offset 10000 become 16000 and 16001,
     * and the timeouts are passed on unchanged.
     */
    private ControlInformation from(ControlChannelInformation controlChannelInformation, int portOffset) {
            if (controlChannelInformation == null) {
                Log.i(TAG, "No control channel information.");
                return null;
            }
            if ((controlChannelInformation.port == null) || (controlChannelInformation.mPort == null) || (controlChannelInformation.receiveTimeOutInSeconds == null) || (controlChannelInformation.connectTimeOutInSeconds == null)) {
                Log.w(TAG, "Control Channel Information invalid " + controlChannelInformation);
                return null;
            }
            Log.i(TAG, "Control Information: " + controlChannelInformation);

            return new ControlInformation(
                    controlChannelInformation.port + portOffset,
                    controlChannelInformation.mPort + portOffset,
                    controlChannelInformation.receiveTimeOutInSeconds,
                    controlChannelInformation.connectTimeOutInSeconds
            );

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // The work is posted to a new Handler on the main thread, so it runs after this callback
        // returns. Cancelled, session-over and other-party-left results finish the screen; no-data
        // and timeout results show the firewall alert and keep the screen open; RESULT_OK and
        // unknown codes only log. Every outcome is logged at error level.
        if(requestCode == START_SESSION_REQUEST_CODE ){
            (new Handler()).post(() -> {

                String results = getString(R.string.video_session_unknown_result);
                switch (resultCode) {
                    case RESULT_OK:
                        results = getString(R.string.action_refresh);
                        break;
                    case RESULT_CANCELED:
                        results = getString(R.string.video_session_cancelled);
                        finish();
                        break;
                    case VideoSessionActivity.RESULT_SESSION_OVER:
                        results = getString(R.string.video_session_over);
                        finish();
                        break;
                    case VideoSessionActivity.RESULT_OTHER_PARTY_LEFT:
                        results = "";
                        finish();
                        break;
                    case VideoSessionActivity.RESULT_NO_DATA:
                        results = getString(R.string.video_session_no_data);
                        CustomAlertBoxFragment.show(this, getString(R.string.Error_Firewall), true);
                        break;
                    case VideoSessionActivity.RESULT_SESSION_TIMEOUT:
                        results = getString(R.string.video_session_no_data);
                        CustomAlertBoxFragment.show(this, getString(R.string.Error_Firewall), true);

                        break;
                    default:
                        break;
                }
                Log.e(TAG, results);

            });

        }
    }
}
