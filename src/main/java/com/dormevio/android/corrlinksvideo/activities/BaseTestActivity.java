/*
 * Base screen for network tests. It sets up the main layout with a toolbar and uploads a summary
 * of the current test state on a background task. storeTestResults builds a request from testState
 * and the device model, posts it as JSON to "api/TestResult", and parses the reply. cancel aborts
 * the test and then triggers that same upload. The running task is kept in storeTask, which is
 * cleared when the task finishes or is cancelled, and the task is cancelled when the activity
 * stops.
 */
package com.dormevio.android.corrlinksvideo.activities;

import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.dormevio.android.corrlinksvideo.R;
import com.dormevio.android.corrlinksvideo.client.JsonService;
import com.dormevio.android.corrlinksvideo.client.NetworkTestResult;
import com.dormevio.android.corrlinksvideo.client.StopInformation;
import com.dormevio.android.corrlinksvideo.client.StoreSpeedTestResultRequest;
import com.dormevio.android.corrlinksvideo.client.StoreSpeedTestResultResponse;
import com.dormevio.android.corrlinksvideo.client.StoreTestResultRequest;
import com.dormevio.android.corrlinksvideo.client.TestState;
import com.dormevio.android.corrlinksvideo.client.UtilityService;

import java.util.List;

@SuppressWarnings({"ResultOfMethodCallIgnored", "unused"})
public class BaseTestActivity extends AppCompatActivity {

    private static final String TAG = BaseTestActivity.class.getCanonicalName();
    // Set only while an upload is running, between storeTestResults and the task's completion or
    // cancellation, so onStop can tell whether there is one to cancel.
    private TestResultStoreTask storeTask = null;

    public TestState testState;
    // Set by cancel and never reset in this class.
    public Boolean cancelled = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
    }

    protected static class StoreTestResultResponse {
        public String description;
        public StopInformation stopInformation;
    }

    protected class TestResultStoreTask extends AsyncTask<StoreTestResultRequest, Void, StoreTestResultResponse> {
        @Override
        protected StoreTestResultResponse doInBackground(StoreTestResultRequest... requests) {
            // Only the first request is read; storeTestResults always passes exactly one.
            StoreTestResultRequest request = requests[0];
            try {
                String requestJson = JsonService.getInstance().toJson(request);
                Log.i(TAG, "StoreTestResultRequest: " + request);
                String json = UtilityService.getInstance().getHttpPost("api/TestResult", requestJson);
                return JsonService.getInstance().fromJson(json, StoreTestResultResponse.class);
            } catch (Exception ex) {
                Log.e(TAG, "Error checking for upgrade", ex);
            }
            // Reached only when serialization, the post or the parse throws. Rather than null, it
            // returns a response whose stop message is the localized failure string.
            StoreTestResultResponse response = new StoreTestResultResponse();
            response.stopInformation = new StopInformation();
            response.stopInformation.message = BaseTestActivity.this.getString(R.string.upgrade_check_failed);
            return response;
        }

        @Override
        protected void onPostExecute(final StoreTestResultResponse response) {
            // Both this method and onStop run on the main thread, so the field is cleared before
            // any later onStop checks it.
            storeTask = null;

            if (response != null) {
                StopInformation stopInformation = response.stopInformation;
            }
        }

        @Override
        protected void onCancelled() {
            storeTask = null;
        }
    }

    public StoreSpeedTestResultRequest storeTestResultHandler(List<NetworkTestResult> results) {
        return null;
    }

    public void storeResponseHandler(StoreSpeedTestResultResponse response) {
    }

    public void storeTestResults() {
        // Without test state there is nothing to report, so no task is started.
        if (testState == null) return;
        StoreTestResultRequest request = new StoreTestResultRequest();
        request.accountDetails = testState.accountDetails;
        // The device model name is reported in the computerName field.
        request.computerName = Build.MODEL;
        request.resultCd = testState.getResultCode();
        request.testToken = testState.testToken;
        request.timeTakenSecs = testState.getTimeTakenInSeconds();
        storeTask = new TestResultStoreTask();
        storeTask.execute(request);
    }

    public void cancel() {
        cancelled = true;
        if (testState != null) {
            // The test is aborted before its result is uploaded; with no test state, neither step
            // happens.
            testState.abortTest();
            storeTestResults();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (storeTask != null) {
            // Passing true allows the thread running the HTTP post to be interrupted.
            storeTask.cancel(true);
        }
    }
}
