/*
 * Runs the network speed test for the TestState passed in its intent and then shows either the
 * video introduction or the results. start() launches the activity with that state. onCreate
 * builds a NetworkTestService and a background thread that shows the progress view, starts the
 * test and calls the service's run(). doneTesting() then picks the next fragment. The store
 * handlers copy each result into testState and build the request that records the outcome. onStop
 * and the back button abort the service and interrupt the thread, and onRestart rebuilds the
 * screen when the test was aborted.
 */
package com.dormevio.android.corrlinksvideo.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.dormevio.android.corrlinksvideo.R;
import com.dormevio.android.corrlinksvideo.client.NetworkTestResult;
import com.dormevio.android.corrlinksvideo.client.NetworkTestService;
import com.dormevio.android.corrlinksvideo.client.SpeedTestRequest;
import com.dormevio.android.corrlinksvideo.client.StoreSpeedTestResultRequest;
import com.dormevio.android.corrlinksvideo.client.StoreSpeedTestResultResponse;
import com.dormevio.android.corrlinksvideo.client.TestState;
import com.dormevio.android.corrlinksvideo.fragments.TestResultsFragment;
import com.dormevio.android.corrlinksvideo.fragments.TestVideoIntroductionFragment;

import java.util.List;
import java.util.logging.Logger;

public class TestNetworkActivity extends BaseTestActivity {

    private static final Logger logger = Logger.getLogger(BaseTestActivity.class.getName());
    /**
     * Key under which start() puts the TestState and onCreate reads it back.
     */
    private static final String EXTRA_TEST_STATE = "testState";
    /**
     * Background thread that runs the test; doneTesting, onStop and onBackPressed check whether it
     * is alive or was interrupted.
     */
    private Thread runTestThread = null;
    private NetworkTestService networkTestService;

    //UI
    private View statusViewLayout;
    private TextView statusMessageTextView;
    private View formView;
    public ProgressBar progressBar;

    /**
     * FLAG_ACTIVITY_CLEAR_TOP means that if this activity is already in the task, the activities
     * above it are cleared and the existing instance gets the intent.
     */
    public static void start(Context context, TestState testState) {
        Intent starter = new Intent(context, TestNetworkActivity.class);
        starter.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        starter.putExtra(EXTRA_TEST_STATE, testState);
        context.startActivity(starter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.test_activity);
        setSupportActionBar(findViewById(R.id.toolbar));

        progressBar = findViewById(R.id.progressBar);
        formView = findViewById(R.id.dashboard_form);
        statusViewLayout = findViewById(R.id.status_layout);
        statusMessageTextView = findViewById(R.id.status_message);
        // testState is null when the intent carries no extra; the thread then only shows the
        // progress view and runs no test.
        testState = getIntent().getParcelableExtra(EXTRA_TEST_STATE);
        networkTestService = new NetworkTestService(this,
                progressBar);

        // The test runs off the UI thread, which is why showProgress and the fragment changes post
        // their work or commit with state loss allowed.
        runTestThread = new Thread(() -> {
            showProgress(true);
            if (testState != null) {
                testState.startTest();
                runAllTests();
            }
        });
        runTestThread.start();
    }

    @Override
    public  void onBackPressed() {
        super.onBackPressed();
        cancelNetworkTest();
        if (networkTestService.running) {
            networkTestService.abort();
        }
        // The sleep blocks the UI thread for up to one second so the interrupted thread has time
        // to stop before the activity goes away.
        if (runTestThread != null && runTestThread.isAlive()) {
            runTestThread.interrupt();
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * When a test is running it is only aborted and the status text changes, leaving the activity
     * open; when nothing is running the activity is finished at once.
     */
    private void cancelNetworkTest(){
        if (networkTestService.running) {
            networkTestService.abort();
            statusMessageTextView.setText(getResources().getText(R.string.Test_CancellingNetworkTest));
        } else {
            this.finish();
        }
    }

    private void runAllTests() {
        runTests();
    }

    /**
     * Copies the token and account details from testState into a request with beforeJoin false,
     * then hands it to the service; doneTesting follows once run() returns.
     */
    private void runTests() {
        SpeedTestRequest request = new SpeedTestRequest();
        request.beforeJoin = false;
        request.token = testState.testToken;
        request.optionalAccountDetails = testState.accountDetails;
        networkTestService.run(request);
        doneTesting();
    }

    private void doneTesting(){
        // No UI changes are made once onStop or the back button has interrupted the thread; an
        // aborted service leads to cancel() instead of a result screen.
        if (runTestThread != null && !runTestThread.isInterrupted()) {
            if (networkTestService.aborted) {
                cancel();
                return;
            }

            showProgress(false);
            // The video introduction is shown only when testState reports that the network tests
            // succeeded; otherwise, or with no state, the results are shown.
            if (testState != null && testState.getNetworkTestsSucceeded()) {
                showTestVideo();
            } else {
                showTestResults();
            }
        }
    }

    @Override
    public void storeResponseHandler(StoreSpeedTestResultResponse response) {
        testState.storeSpeedTestResultResponse = response;
    }

    @Override
    public StoreSpeedTestResultRequest storeTestResultHandler(List<NetworkTestResult> networkTestResults) {
        // Returns null for a null or empty list. Otherwise each result is stored in testState and
        // its speed or time is copied into the request, truncated to int (12.9 becomes 12).
        StoreSpeedTestResultRequest request = null;
        if (networkTestResults != null && networkTestResults.size() > 0) {
            boolean succeeded = true;
            request = new StoreSpeedTestResultRequest();
            request.token = testState != null ? testState.testToken :  null;
            request.optionalAccountDetails = testState != null ? testState.accountDetails :  null;
            for (NetworkTestResult nt : networkTestResults) {
                testState.setNetworkTestResult(nt);
                switch (nt.type) {
                    case DownloadSpeed:
                        request.downloadSpeed = (int) nt.speed;
                        request.failed = Boolean.FALSE.equals(nt.successful);
                        break;
                    case UploadSpeed:
                        request.uploadSpeed = (int) nt.speed;
                        request.failed = Boolean.FALSE.equals(nt.successful);
                        break;
                    case PingTime:
                        request.latency = (int) nt.time;
                        request.failed = Boolean.FALSE.equals(nt.successful);
                        break;
                }
            }

            // Results without an outcome are ignored; any unsuccessful one marks the whole run as failed
            for (NetworkTestResult nt : networkTestResults) {
                if (nt.successful != null) {
                    succeeded = succeeded && nt.successful;
                }
            }
            // Example: download successful, upload unsuccessful, ping with no outcome gives
            // succeeded false, so failed is true.
            request.failed = !succeeded;
        }
        return request;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Leaving the screen aborts a running test and interrupts the thread, the same as the back
        // button but without finishing the activity.
        if (networkTestService.running) {
            networkTestService.abort();
        }
        if (runTestThread != null && runTestThread.isAlive()) {
            runTestThread.interrupt();
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * A test that onStop aborted runs again from the start, on the screen made anew from its
     * intent.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (networkTestService.isAbort()) {
            recreate();
        }
    }

    public void showProgress(final boolean show) {

        // Runs on the UI thread because the test thread also calls it; it cross-fades the status
        // layout and the form, hiding the faded-out view when its animation ends.
        runOnUiThread(() -> {
            Log.d("UI thread", "I am the UI thread");
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
            statusViewLayout.setVisibility(View.VISIBLE);
            statusViewLayout.animate().setDuration(shortAnimTime).alpha(
                    show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    statusViewLayout.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });

            formView.setVisibility(View.VISIBLE);
            formView.animate().setDuration(shortAnimTime).alpha(
                    show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    formView.setVisibility(show ? View.GONE : View.VISIBLE);
                }
            });
        });
    }

    public void showTestResults() {
        Fragment fragment = TestResultsFragment.newInstance(testState);
        // commitAllowingStateLoss lets the background thread swap fragments even after the
        // activity's state has been saved, at the cost of the change not being kept in that state.
        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commitAllowingStateLoss();
    }

    public void showTestVideo(){
        Fragment fragment = TestVideoIntroductionFragment.newInstance(testState);
        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commitAllowingStateLoss();
    }
}
