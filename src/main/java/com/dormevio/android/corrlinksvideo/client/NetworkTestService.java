/*
 * Runs a blocking network test for either the join-session or the test-network screen. It fetches
 * a test plan from the server, measures download, upload and latency in that order, and posts the
 * summarised results back. Each server call runs in an AsyncTask whose get() the calling thread
 * waits on, so run() returns only after everything is done. The volatile running and aborted flags
 * are shared by run(), the stage methods, both tasks and abort(), and abort() makes run() stop
 * between stages and skip storing results. ThroughputTestService does the measuring, and the store
 * response, which may be null, is handed to the owning activity's storeResponseHandler.
 */
package com.dormevio.android.corrlinksvideo.client;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.widget.ProgressBar;

import com.dormevio.android.corrlinksvideo.R;
import com.dormevio.android.corrlinksvideo.activities.JoinSessionActivity;
import com.dormevio.android.corrlinksvideo.activities.MainActivity;
import com.dormevio.android.corrlinksvideo.activities.TestNetworkActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.logging.Logger;

public class NetworkTestService {
    private static final String TAG = "NetworkTestService";

    /**
     * Does the actual measuring; abort() also clears this service's own running flag.
     */
    final ThroughputTestService throughputTestService = new ThroughputTestService();
    /**
     * Current plan and store tasks; each task clears its own field when cancelled, and the plan
     * task also clears it when it finishes.
     */
    private SpeedTestInformationTask speedTestInformationTask = null;
    private SpeedTestInformationResultTask speedTestInformationResultTask = null;

    /**
     * Logger named after MainActivity's class, used for the stage log lines.
     */
    private final static Logger logger = Logger.getLogger(MainActivity.class.getName());

    /**
     * Set by run() and cleared when it ends or by abort(); while running is true, a second run()
     * call returns at once. Both async tasks and the stage methods read these flags.
     */
    public volatile Boolean running = false;
    /**
     * Set only by abort() and reset at the start of run(); run() checks it after each stage and
     * before storing, and returns without contacting the activity.
     */
    public volatile Boolean aborted= false;

    public StoreSpeedTestResultResponse storeResponse;
    public Handler storeResponseHandler;
    public Handler storeTestResultsHandler;

    private TestNetworkActivity testNetworkActivity = null;
    private SpeedTestInformation speedTestInformation =null;
    private JoinSessionActivity joinSessionActivity = null;
    /**
     * Reset to 0 once a plan arrives and set to 100 after the activity has the response; the stage
     * measurers receive it as well.
     */
    final ProgressBar progressBar;
    /**
     * Factory for the per-stage results; its methods receive the mean or nothing, the stage's
     * threshold and the context.
     */
    final NetworkTestResult networkTestResult;
    /**
     * Whichever activity built the service; passed to every NetworkTestResult call.
     */
    private final Context context;

    /**
     * Service for the join-session screen; testNetworkActivity stays null, which steers storing
     * and reporting to this activity.
     */
    public NetworkTestService(final JoinSessionActivity joinSessionActivity, ProgressBar progressBar) {
        this.joinSessionActivity = joinSessionActivity;
        this.progressBar = progressBar;
        context = joinSessionActivity;
        networkTestResult = new NetworkTestResult();
    }

    /**
     * Service for the test-network screen; joinSessionActivity stays null, so storeTestResults
     * returns null if running is already cleared.
     */
    public NetworkTestService(final TestNetworkActivity testNetworkActivity, ProgressBar progressBar) {
        this.testNetworkActivity = testNetworkActivity;
        this.progressBar = progressBar;
        context = testNetworkActivity;
        networkTestResult = new NetworkTestResult();
    }

    /**
     * Runs the whole test on the calling thread, waiting on each server task in turn.
     */
    public void run(SpeedTestRequest speedTestRequest) {
        if (running) return;

        aborted = false;
        running = true;

        // Collects at most one result per stage; a stage whose plan block or threshold is null, or
        // that throws, adds nothing.
        final List<NetworkTestResult> networkTestResults = new ArrayList<>();

        // Null here means the plan task was skipped because running was already cleared, or the
        // wait failed while no earlier plan was stored.
        SpeedTestInformation speedTestInformation = retrieveTestInformation(speedTestRequest);
        if (speedTestInformation == null) {
            running = false;
            return;
        }

        progressBar.setProgress(0);

        // A stage runs only when the plan has its block and a good-below threshold.
        if (speedTestInformation.download != null && speedTestInformation.download.goodBelowBytesPerSecond != null) {
            try {
                // Null when the service is no longer running, was aborted, or the measurer
                // returned nothing; that case records a download error.
                List<DownloadTestResult> downloadTestResults = testDownloadSpeed(speedTestInformation);
                if (downloadTestResults != null && downloadTestResults.size() > 0) {
                    List<Double> throughputs = new ArrayList<>();
                    // Only valid samples count; invalid ones are dropped rather than averaged in
                    // as zero.
                    for (DownloadTestResult downloadTestResult: downloadTestResults) {
                        if (downloadTestResult.valid) {
                            throughputs.add(downloadTestResult.throughput);
                        }
                    }

                    double sum = 0.0;
                    for (int i = 0; i < throughputs.size(); i++) {
                        sum += throughputs.get(i);
                    }
                    // Example: valid throughputs 2.0e6 and 4.0e6 give 6.0e6 / 2 = 3.0e6; with no
                    // valid samples 0.0 / 0 is NaN, which is reported as 0.0.
                    double mean = sum / throughputs.size();
                    if (Double.isNaN(mean)) mean = 0.0;

                    networkTestResults.add(networkTestResult.DownloadSpeed(mean, speedTestInformation.download.goodBelowBytesPerSecond, context));
                } else {
                    networkTestResults.add(networkTestResult.DownloadError(speedTestInformation.download.goodBelowBytesPerSecond, context));
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // When aborted, abort() has already cleared running, so the run ends without storing
        // results or updating the progress bar.
        if (isAbort()) return;

        if (speedTestInformation.upload != null && speedTestInformation.upload.goodBelowBytesPerSecond != null) {
            try {
                List<UploadTestResult> uploadTestResults = testUploadSpeed(speedTestInformation);
                if (uploadTestResults != null && uploadTestResults.size() > 0) {
                    List<Double> throughputs = new ArrayList<>();
                    for (UploadTestResult uploadTestResult: uploadTestResults) {
                        if (uploadTestResult.valid) {
                            throughputs.add(uploadTestResult.throughput);
                        }
                    }

                    double sum = 0.0;
                    for (int i = 0; i < throughputs.size(); i++) {
                        sum += throughputs.get(i);
                    }
                    // Same averaging as download: no valid samples gives NaN, reported as 0.0.
                    double mean = sum / throughputs.size();
                    if (Double.isNaN(mean)) mean = 0.0;

                    networkTestResults.add(networkTestResult.UploadSpeed(mean, speedTestInformation.upload.goodBelowBytesPerSecond, context));
                } else {
                    networkTestResults.add(networkTestResult.UploadError(speedTestInformation.upload.goodBelowBytesPerSecond, context));
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (isAbort()) return;

        if (speedTestInformation.latency != null && speedTestInformation.latency.goodBelowMs != null) {
            try {
                // Invalid pings are those whose PingTestResult was built with a null latency.
                List<PingTestResult> pingTestResults = testLatency(speedTestInformation);
                if (pingTestResults != null && pingTestResults.size() > 0) {
                    List<Double> latencies = new ArrayList<>();
                    for (PingTestResult pingTestResult: pingTestResults) {
                        if (pingTestResult.valid) {
                            latencies.add(pingTestResult.latency);
                        }
                    }

                    double sum = 0.0;
                    for (int i = 0; i < latencies.size(); i++) {
                        sum += latencies.get(i);
                    }
                    double mean = sum / latencies.size();
                    // no valid pings gives NaN; report a failed (negative) time instead
                    if (Double.isNaN(mean)) mean = -1.0;

                    networkTestResults.add(networkTestResult.PingTime(mean, speedTestInformation.latency.goodBelowMs, context));
                } else {
                    networkTestResults.add(networkTestResult.PingError(speedTestInformation.latency.goodBelowMs, context));
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // An empty result list makes storeTestResults return null, and that null is still passed
        // on to the activity, unless the plan request failed.
        if (!aborted) {
            // Uploads the results and waits for the server's reply.
            StoreSpeedTestResultResponse storeSpeedTestResultResponse = storeTestResults(networkTestResults);
            // A failed plan request ran no stage; its message goes on as the response's message.
            if (storeSpeedTestResultResponse == null && speedTestInformation.stopInformation != null) {
                storeSpeedTestResultResponse = new StoreSpeedTestResultResponse();
                storeSpeedTestResultResponse.message = speedTestInformation.stopInformation.message;
            }

            // The test-network screen takes precedence; only a service built for the join-session
            // screen reaches the else branch.
            if (testNetworkActivity != null){
                testNetworkActivity.storeResponseHandler(storeSpeedTestResultResponse);
            }
            else {
                if (joinSessionActivity == null) return;
                joinSessionActivity.storeResponseHandler(storeSpeedTestResultResponse);
            }

            progressBar.setProgress(100);
        }
        // Also reached when an abort came after the last stage, which skips only the store block.
        running = false;
    }


    /**
     * Returns null for an empty list, when running is cleared, or when the activity to ask is
     * absent; otherwise posts the request the activity built and waits for the reply, which is
     * null if the wait was interrupted or failed.
     */
    private StoreSpeedTestResultResponse storeTestResults(List<NetworkTestResult> networkTestResults) {
        if (networkTestResults!= null && networkTestResults.size() > 0) {

            StoreSpeedTestResultRequest storeSpeedTestResultRequest=null;
            // With running cleared, a test-network service falls to the else branch, finds
            // joinSessionActivity null and returns null.
            if(testNetworkActivity!=null && running){storeSpeedTestResultRequest = testNetworkActivity.storeTestResultHandler(networkTestResults);}
            else {
                if (joinSessionActivity == null) return null;
                storeSpeedTestResultRequest = joinSessionActivity.storeTestResultHandler(networkTestResults);
            }

            speedTestInformationResultTask = new SpeedTestInformationResultTask();

            StoreSpeedTestResultResponse storeSpeedTestResultResponse =null;

            // Checked again after building the request, since abort() may have run meanwhile; the
            // task itself checks once more before posting.
            if (!running) return null;

            try {
                // get() blocks until doInBackground returns; errors there come back as a response
                // carrying a message rather than as an exception.
                storeSpeedTestResultResponse = speedTestInformationResultTask.execute(storeSpeedTestResultRequest).get();
            } catch (InterruptedException | ExecutionException e) {
                e.printStackTrace();
            }


            return storeSpeedTestResultResponse;
        }
        else {
            return null;
        }
    }

    /**
     * Returns the measurer's list only when it has entries, so run() treats null as nothing
     * measured and records an error result.
     */
    private List<DownloadTestResult> testDownloadSpeed(SpeedTestInformation speedTestInformation) throws IOException {
        if (running && !aborted) {

            logger.info("Testing Download Speed" + speedTestInformation.download);
            List<DownloadTestResult> downloadTestResults = throughputTestService.download(speedTestInformation, progressBar);
            if (downloadTestResults != null && !downloadTestResults.isEmpty()) {
                return downloadTestResults;
            }
        }
        return null;
    }

    private List<UploadTestResult> testUploadSpeed(SpeedTestInformation speedTestInformation) throws IOException {
        if (running && !aborted) {

            logger.info("Testing Upload Speed" + speedTestInformation.upload);
            List<UploadTestResult> uploadTestResults = throughputTestService.upload(speedTestInformation, progressBar);
            if (uploadTestResults != null && !uploadTestResults.isEmpty()) {
                return uploadTestResults;
            }
        }
        return null;
    }

    private List<PingTestResult> testLatency(SpeedTestInformation speedTestInformation) throws IOException {
        if (running && !aborted) {

            logger.info("Testing Latency Speed" + speedTestInformation.latency);
            // An IOException from the measurer propagates to run(), which then drops the whole
            // stage.
            List<PingTestResult> pingTestResults = throughputTestService.latency(speedTestInformation, progressBar);
            if (pingTestResults != null && !pingTestResults.isEmpty()) {
                return pingTestResults;
            }
        }
        return null;
    }
    /**
     * Starts the plan task and waits for it; the result is written straight into the
     * speedTestInformation field, so an interrupted or failed wait returns the previous run's
     * plan, or null.
     */
    private SpeedTestInformation retrieveTestInformation(SpeedTestRequest speedTestRequest) {
        if (!running) return null;
        speedTestInformationTask = new SpeedTestInformationTask();
        try {
            speedTestInformation = speedTestInformationTask.execute(speedTestRequest).get();

        } catch (InterruptedException | ExecutionException e) {
            e.printStackTrace();
        }

        return speedTestInformation;
    }


    /**
     * Sets the flags and logs; stages and tasks notice them at their next check, and run() returns
     * at its next isAbort() test.
     */
    public void abort(){
        aborted = true;
        running = false;
        throughputTestService.running = false;
        Log.i(TAG, "Aborting");
    }

    public Boolean isAbort() {
        return aborted;
    }

    //Async task to make API call to the speed test information
    protected class SpeedTestInformationTask extends AsyncTask<SpeedTestRequest, Void, SpeedTestInformation> {

        @Override
        protected SpeedTestInformation doInBackground(SpeedTestRequest... speedTestRequests) {
            // Only the first request is used; every execute call in this class passes exactly one.
            SpeedTestRequest speedTestRequest = speedTestRequests[0];
            try {
                // After an abort the task returns null, which retrieveTestInformation then stores
                // as the plan.
                if (!running) return null;

                String json = JsonService.getInstance().toJson(speedTestRequest);
                // Posts the serialized request to api/SpeedTest through UtilityService and parses
                // the reply as the plan.
                String response = UtilityService.getInstance().getHttpPost("api/SpeedTest", json);
                return JsonService.getInstance().fromJson(response, SpeedTestInformation.class);
            } catch (Exception e) {
                Log.e(TAG, "Error storing speed Test for test", e);
                SpeedTestInformation speedTestInformation = new SpeedTestInformation();

                speedTestInformation.stopInformation = new StopInformation();

                // The message is the upgrade_check_failed string of whichever activity is set,
                // else the exception's own message.
                if (testNetworkActivity != null) {
                    speedTestInformation.stopInformation.message = testNetworkActivity.getString(R.string.upgrade_check_failed);
                } else if (joinSessionActivity != null) {
                    speedTestInformation.stopInformation.message = joinSessionActivity.getString(R.string.upgrade_check_failed);
                } else {
                    speedTestInformation.stopInformation.message = e.getMessage();
                }
                return speedTestInformation;
            }
        }

        @Override
        protected void onPostExecute(final SpeedTestInformation speedTestInformation) {
            speedTestInformationTask = null;
            // Keeps only plans without stop information in the outer field, although
            // retrieveTestInformation has already stored the returned value directly.
            if (speedTestInformation != null && speedTestInformation.stopInformation == null) {
                NetworkTestService.this.speedTestInformation = speedTestInformation;
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            speedTestInformationTask = null;
        }
    }

    //Async task to make API call to storing the speed test data
    protected class SpeedTestInformationResultTask extends AsyncTask<StoreSpeedTestResultRequest, Void, StoreSpeedTestResultResponse> {

        @Override
        protected StoreSpeedTestResultResponse doInBackground(StoreSpeedTestResultRequest... storeSpeedTestResultRequests) {
            StoreSpeedTestResultRequest storeSpeedTestResultRequest = storeSpeedTestResultRequests[0];
            try {
                // After an abort no post is made, and null goes back to storeTestResults.
                if (!running) return null;

                String json = JsonService.getInstance().toJson(storeSpeedTestResultRequest);
                // Posts the built request to api/SpeedTest/Results and parses the server's reply.
                String response = UtilityService.getInstance().getHttpPost("api/SpeedTest/Results", json);
                return JsonService.getInstance().fromJson(response, StoreSpeedTestResultResponse.class);
                } catch (Exception e) {
                Log.e(TAG, "Error storing speed Test for test", e);
                StoreSpeedTestResultResponse storeSpeedTestResultResponse = new StoreSpeedTestResultResponse();

                if (testNetworkActivity != null) {
                    storeSpeedTestResultResponse.message = testNetworkActivity.getString(R.string.upgrade_check_failed);
                } else if (joinSessionActivity != null) {
                    storeSpeedTestResultResponse.message = joinSessionActivity.getString(R.string.upgrade_check_failed);
                } else {
                    storeSpeedTestResultResponse.message = e.getMessage();
                }
                return storeSpeedTestResultResponse;
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            speedTestInformationResultTask = null;
        }
    }


}
