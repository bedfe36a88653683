/*
 * Measures network performance by running download, upload and ping tests, each on an AsyncTask,
 * and returns one result per configured URL or site. Each public method stores the caller's
 * ProgressBar and starts its task. It then blocks on get() until the task returns a list. A null
 * return means failure, a stop request or no targets. The tasks share the running flag, the
 * progressBar field and a completionState that only download() creates. Progress therefore counts
 * every download, upload and ping target named in the SpeedTestInformation given to download().
 * Calling download() first lets upload() and latency() report progress; without it their progress
 * updates do nothing.
 */
package com.dormevio.android.corrlinksvideo.client;

import android.os.AsyncTask;
import android.widget.ProgressBar;

import com.dormevio.android.corrlinksvideo.activities.MainActivity;
import com.google.common.io.ByteStreams;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ThroughputTestService {

    /**
     * Records go to the logger named after MainActivity's class, not after this class.
     */
    private static final Logger logger = Logger.getLogger(MainActivity.class.getName());

    private DownloadTestTask downloadTestTask = null;
    private UploadTestTask uploadTestTask = null;
    private LatencyTestTask latencyTestTask = null;
    ProgressBar progressBar;
    /**
     * Tracks which test items have started, for the progress bar; it is null until download() runs
     * and is never reset by upload() or latency().
     */
    private completionState state;

    /**
     * Each task checks this before it starts and again before each URL or site. Setting it to
     * false makes the running task return null instead of a partial list.
     */
    public volatile Boolean running = true;

    public ThroughputTestService()
    {
        progressBar = null;
    }

    /**
     * Runs the download test on a background task and blocks the calling thread until the task
     * finishes. It returns null if the wait is interrupted or the task throws. It is the only
     * method that rebuilds the progress state.
     */
    public List<DownloadTestResult> download(SpeedTestInformation speedtestInformation, ProgressBar progressBar) throws IOException {

        this.progressBar = progressBar;

        List<DownloadTestResult> results = null;
        // The state is built from the whole SpeedTestInformation, so it also counts the upload and
        // ping targets. Later upload() and latency() calls advance this same state.
        state = new completionState(speedtestInformation);

        results = new ArrayList<>();
        downloadTestTask = new DownloadTestTask();

        try {
            results = downloadTestTask.execute(speedtestInformation.download).get();
        } catch (InterruptedException | ExecutionException e) {
            e.printStackTrace();
            return null;
        }

        return results;
    }

    /**
     * Works like download() for the upload URLs, but it reuses whatever progress state download()
     * left behind.
     */
    public List<UploadTestResult> upload(SpeedTestInformation speedtestInformation, ProgressBar progressBar) throws IOException {

        this.progressBar = progressBar;

        List<UploadTestResult> results = null;

        results = new ArrayList<>();
        uploadTestTask = new UploadTestTask();

        try {
            results = uploadTestTask.execute(speedtestInformation.upload).get();
        } catch (InterruptedException | ExecutionException e) {
            e.printStackTrace();
            return null;
        }

        return results;
    }

    /**
     * Works like download() for the sites to ping, reusing the progress state from the last
     * download() call.
     */
    public List<PingTestResult> latency(SpeedTestInformation speedtestInformation, ProgressBar progressBar) throws IOException {

        this.progressBar = progressBar;

        List<PingTestResult> results = null;
        latencyTestTask = new LatencyTestTask();

        try {
            results = latencyTestTask.execute(speedtestInformation.latency).get();
        } catch (InterruptedException | ExecutionException e) {
            e.printStackTrace();
            return null;
        }

        return results;
    }

    /**
     * Marks one more item of the given type as started and moves the bar to the weighted fraction
     * done. It is called before each target is tested, so the bar shows tests begun rather than
     * finished. It does nothing while state is null.
     */
    private void incrementProgress(TestType testType) {
        if (state != null) {
            state.complete(testType);
            int percentage = (int) (100.0 * state.progress());
            progressBar.setProgress(percentage);
        }
    }


    /**
     * Pings each site once through the system ping command and records the reported time in
     * milliseconds. A site gets a null latency when the time budget has run out, the command fails
     * or the output has no statistics.
     */
    protected class LatencyTestTask extends AsyncTask<SpeedTestInformation.LatencyTestInformation, Void, List<PingTestResult>> {
        @Override
        protected List<PingTestResult> doInBackground(SpeedTestInformation.LatencyTestInformation... testInformationList) {

            List<PingTestResult> results = new ArrayList<>();
            SpeedTestInformation.LatencyTestInformation testInformation = testInformationList[0];

            long startMs = System.currentTimeMillis();
            // The budget starts as timeboxInSeconds, defaulting to 10 when it is null or not
            // positive. A non-null pingTimeOutMs then replaces it: 2500 ms gives 2 s, a value
            // under 1000 gives 0 s, and a non-positive value gives 10 s.
            int maxTimeoutInSec = testInformation.timeboxInSeconds != null ? testInformation.timeboxInSeconds : 10;
            maxTimeoutInSec = maxTimeoutInSec > 0 ? maxTimeoutInSec : 10;
            maxTimeoutInSec = testInformation.pingTimeOutMs != null ?
                    (testInformation.pingTimeOutMs > 0 ? testInformation.pingTimeOutMs / 1000 : 10) : maxTimeoutInSec;

            if (testInformation.sitesToPing != null && testInformation.sitesToPing.size() > 0 && running) {
                for (String url : testInformation.sitesToPing) {
                    if (!running) {
                        return null;
                    }
                    incrementProgress(TestType.Ping);
                    Double latencyInMs = null;
                    long now = System.currentTimeMillis();
                    // Whole seconds since the task began, truncated. With a 10 s budget, a site
                    // reached at 10.4 s gives elapsed 10, so it is skipped and recorded with null.
                    long elapsed = (now - startMs) / 1000;
                    if (elapsed < maxTimeoutInSec) {
                        try {
                            StringBuffer echo = new StringBuffer();
                            Runtime runtime = Runtime.getRuntime();
                            logger.log(Level.INFO, "About to ping using runtime.exec to site: " + url);
                            // One echo request per site. The "--" ends option parsing, so the site
                            // string is always read as a host.
                            Process proc = runtime.exec(new String[]{"ping", "-c", "1", "--", url});
                            // The command must exit before its exit value and stdout are read; the
                            // output is only parsed when the exit value is 0.
                            proc.waitFor();
                            int exitVal = proc.exitValue();
                            if (exitVal == 0) {
                                InputStreamReader inputStreamReader = new InputStreamReader(proc.getInputStream());
                                BufferedReader stdoutReader = new BufferedReader(inputStreamReader);
                                String s = null;
                                while ((s = stdoutReader.readLine()) != null) {
                                    echo.append(s);
                                    echo.append("\n");
                                }
                                String output = echo.toString();
                                logger.warning("Pinged: " + url);
                                if (output.contains("0% packet loss")) {
                                    // the third value of the "min/avg/max/mdev" summary line
                                    int start = output.indexOf("/mdev = ");
                                    int end = output.indexOf(" ms\n", start);
                                    // The offset 8 is the length of "/mdev = ". For example, "rtt
                                    // min/avg/max/mdev = 1.2/3.4/5.6/0.7 ms" splits into
                                    // ["1.2","3.4","5.6","0.7"], and index 2 gives 5.6.
                                    String[] pingStats = output.substring(start + 8, end).split("/");
                                    logger.warning("value: " + pingStats[2]);
                                    latencyInMs = Double.parseDouble(pingStats[2]);
                                } else {
                                    if (output.contains("100% packet loss")) {
                                        logger.warning("100% packet loss");
                                    } else if (output.contains("% packet loss")) {
                                        logger.warning("partial packet loss");
                                    } else if (output.contains("unknown host")) {
                                            logger.warning("unknown host");
                                    } else {
                                        logger.warning("unknown error in getPingStats");
                                    }
                                }
                            } else if (exitVal == 1) {
                                logger.warning("Failed 1: " + url);
                            } else {
                                logger.warning("Error 2: " + url);
                            }
                            // Releases the finished process on every path that gets this far.
                            proc.destroy();
                        } catch (IOException | InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    // Every site gets an entry, even one skipped for time or one that failed, so
                    // the list order matches sitesToPing.
                    results.add(new PingTestResult(url, latencyInMs));
                }
            }
            // An empty list, which happens when no sites are configured, is returned as null, the
            // same value as a stop.
            return results.isEmpty() ? null : results;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // Drops this service's reference to the cancelled task.
            latencyTestTask = null;
        }

        @Override
        protected void onPostExecute(List<PingTestResult> result) {
        }
    }


    /**
     * Sends a block of random bytes to each upload URL with PUT and records the rate in bytes per
     * second. A URL gets null when it is past the time budget, malformed or hit by an I/O error.
     */
    protected class UploadTestTask extends AsyncTask<SpeedTestInformation.UploadSpeedTestInformation, Void, List<UploadTestResult>> {
        @Override
        protected List<UploadTestResult> doInBackground(SpeedTestInformation.UploadSpeedTestInformation... testInformationList) {

            List<UploadTestResult> results = new ArrayList<>();
            SpeedTestInformation.UploadSpeedTestInformation testInformation = testInformationList[0];

            long startMs = System.currentTimeMillis();
            long maxTimeoutInSec = testInformation.timeboxInSeconds != null ? testInformation.timeboxInSeconds : 10;
            maxTimeoutInSec = maxTimeoutInSec > 0 ? maxTimeoutInSec : 10;

            Long timeout = maxTimeoutInSec;

            int bytesToTransmit;

            // With no uploadFileSize the body is 1 MiB (1,048,576 bytes).
            bytesToTransmit = testInformation.uploadFileSize != null ? testInformation.uploadFileSize : 1024 * 1024;

            if (testInformation.uploadUrls != null && testInformation.uploadUrls.size() > 0 && running) {
                for (String testURL: testInformation.uploadUrls) {
                    if (!running) {
                        return null;
                    }
                    incrementProgress(TestType.Upload);
                    Double bytesPerSecond = null;
                    long now = System.currentTimeMillis();
                    long elapsed = (now - startMs) / 1000;
                    if (elapsed < timeout) {
                        URL url;
                        try {
                            url = new URL(testURL);
                        } catch (MalformedURLException e) {
                            e.printStackTrace();
                            logger.warning("Unable to parse URL " + testURL);
                            url = null;
                        }
                        // A new random buffer is filled for every URL, even one that failed to
                        // parse.
                        byte[] buf = new byte[bytesToTransmit];
                        Random rand = new Random();
                        rand.nextBytes(buf);
                        if (url != null) {
                            // The timing covers opening the connection, sending the body and
                            // waiting for the status code.
                            Long startOfTransmit = System.currentTimeMillis();
                            HttpURLConnection urlConnection = null;
                            try {
                                logger.info("Upload URL: " + url + " timeout: " + timeout + " sec");
                                urlConnection = (HttpURLConnection) url.openConnection();
                                urlConnection.setRequestMethod("PUT");
                                // The time budget in seconds becomes the connect timeout in
                                // milliseconds, for example 10 gives 10000. Only the connect
                                // timeout is set.
                                urlConnection.setConnectTimeout((int) (timeout * 1000));
                                // Azure Blob Storage's Put Blob requires this header to create a
                                // block blob.
                                urlConnection.setRequestProperty("x-ms-blob-type", "BlockBlob");

                                urlConnection.setDoOutput(true);
                                urlConnection.setRequestProperty("Content-Length", String.valueOf(bytesToTransmit));

                                // send the request body
                                DataOutputStream printout = new DataOutputStream(urlConnection.getOutputStream());
                                printout.write(buf);
                                printout.close();

                                // getOutputStream has already opened the connection, and
                                // HttpURLConnection ignores connect() on an open connection.
                                urlConnection.connect();
                                int statusCode = urlConnection.getResponseCode();
                                // A status of 400 or above ends the whole task with null, dropping
                                // results already gathered for earlier URLs.
                                if (statusCode >= 400) {
                                    logger.info("Invalid status from server: " + statusCode);
                                    return null;
                                }
                                Long endOfTransmit = System.currentTimeMillis();
                                // The clamp to 1 ms prevents division by zero. For example,
                                // 1,048,576 bytes in 2000 ms gives 524,288 bytes per second.
                                Long milisPassed = Math.max(1, endOfTransmit - startOfTransmit);
                                bytesPerSecond = (bytesToTransmit / (double) milisPassed * 1000);
                            } catch (IOException e) {
                                e.printStackTrace();
                            } finally {
                                if (urlConnection != null) {
                                    try {
                                        urlConnection.disconnect();
                                    } catch (Exception ex) {
                                        logger.log(Level.WARNING, "Unable to close connection", ex);
                                    }
                                }
                            }
                        } else {
                            logger.log(Level.WARNING, "Unable to parseURL:", testURL);
                        }
                    }
                    // Every URL gets an entry in input order, with null when no rate was measured.
                    results.add(new UploadTestResult(testURL, bytesPerSecond));
                }
            }
            return results.isEmpty() ? null : results;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            uploadTestTask = null;
        }

        @Override
        protected void onPostExecute(List<UploadTestResult> result) {
        }
    }

    /**
     * Downloads each URL with GET and records the body size divided by the elapsed time as bytes
     * per second. A URL gets null when it is past the time budget, malformed or hit by an I/O
     * error.
     */
    private class DownloadTestTask extends AsyncTask<SpeedTestInformation.DownloadSpeedTestInformation, Void, List<DownloadTestResult>> {
        @Override
        protected List<DownloadTestResult> doInBackground(SpeedTestInformation.DownloadSpeedTestInformation... testInformationList) {

            List<DownloadTestResult> results = new ArrayList<>();
            SpeedTestInformation.DownloadSpeedTestInformation testInformation = testInformationList[0];

            long startMs = System.currentTimeMillis();
            long maxTimeoutInSec = testInformation.timeboxInSeconds != null ? testInformation.timeboxInSeconds : 10;
            maxTimeoutInSec = maxTimeoutInSec > 0 ? maxTimeoutInSec : 10;

            Long timeout = maxTimeoutInSec;

            if (testInformation.downloadUrls != null && testInformation.downloadUrls.size() > 0 && running) {

                for (String testURL : testInformation.downloadUrls) {

                    if (!running) {
                        return null;
                    }

                    incrementProgress(TestType.Download);

                    Double bytesPerSecond = null;
                    long now = System.currentTimeMillis();
                    long elapsed = (now - startMs) / 1000;
                    if (elapsed < timeout) {
                        URL url;
                        try {
                            url = new URL(testURL);
                        } catch (MalformedURLException e) {
                            e.printStackTrace();
                            logger.warning("Unable to parse URL " + testURL);
                            url = null;
                        }
                        if (url != null) {
                            Long startOfTransmit = System.currentTimeMillis();
                            HttpURLConnection urlConnection = null;
                            int contentLength = 0;
                            try {
                                logger.info("Download URL: " + url + " timeout: " + timeout + " sec");
                                urlConnection = (HttpURLConnection) url.openConnection();
                                urlConnection.setRequestMethod("GET");
                                urlConnection.setConnectTimeout((int) (timeout * 1000));
                                urlConnection.setDoInput(true);
                                urlConnection.connect();
                                int statusCode = urlConnection.getResponseCode();
                                if (statusCode >= 400) {
                                    // This is not an IOException, so it leaves doInBackground.
                                    // get() then fails with ExecutionException and download()
                                    // returns null.
                                    throw new RuntimeException("Invalid status from server: " + statusCode);
                                }

                                contentLength = urlConnection.getContentLength();
                                DataInputStream stream = new DataInputStream(urlConnection.getInputStream());
                                byte[] buffer;
                                // With a known length the body is read in full into an exact-size
                                // buffer; a body shorter than that length throws EOFException and
                                // is caught below.
                                if (contentLength >= 0) {
                                    buffer = new byte[contentLength];
                                    stream.readFully(buffer);
                                } else {
                                    // Without a Content-Length (chunked) the body is read to its end.
                                    buffer = ByteStreams.toByteArray(stream);
                                    contentLength = buffer.length;
                                }
                                stream.close();
                                logger.info("Response from download file" + buffer);
                                Long endOfTransmit = System.currentTimeMillis();
                                Long milisPassed = Math.max(1, endOfTransmit - startOfTransmit);
                                // For example, 5,000,000 bytes in 2500 ms gives 2,000,000 bytes
                                // per second.
                                bytesPerSecond = (double) contentLength / (double) milisPassed * 1000;
                            } catch (IOException e) {
                                e.printStackTrace();
                            } finally {
                                if (urlConnection != null) {
                                    try {
                                        urlConnection.disconnect();
                                    } catch (Exception ex) {
                                        logger.log(Level.WARNING, "Unable to close connection", ex);
                                    }
                                }
                            }
                        } else {
                            logger.log(Level.WARNING, "Unable to parseURL:", testURL);
                        }
                    }
                    results.add(new DownloadTestResult(testURL, bytesPerSecond));
                }
            }

            return results.isEmpty() ? null : results;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            downloadTestTask = null;
        }

        @Override
        protected void onPostExecute(List<DownloadTestResult> result) {
        }
    }

    /**
     * One test target and whether its progress step has been taken; the flag starts false.
     */
    private static class completionItemState {

        public final TestType testType;
        public Boolean completed;

        public completionItemState(TestType testType) {
            this.testType = testType;
            this.completed = false;
        }
    }

    /**
     * Counts one item per configured download URL, upload URL and ping site, so progress can be
     * weighted by TestType.value.
     */
    private class completionState {

        public final List<completionItemState> items;

        /**
         * Items are added in download, upload and ping order, one per list entry. A missing
         * section or list adds nothing.
         */
        public completionState(SpeedTestInformation information) {

            this.items = new ArrayList<>();
            List<TestType> testTypes = new ArrayList<>();

            if (information.download != null && information.download.downloadUrls != null) {
                for (String unused : information.download.downloadUrls) {
                    testTypes.add(TestType.Download);
                }
            }

            if (information.upload != null && information.upload.uploadUrls != null) {
                for (String unused : information.upload.uploadUrls) {
                    testTypes.add(TestType.Upload);
                }
            }

            if (information.latency != null && information.latency.sitesToPing != null) {
                for( String unused : information.latency.sitesToPing){
                    testTypes.add(TestType.Ping);
                }
            }

            for (TestType testType : testTypes) {
                if (testType != null) {
                    this.items.add(new completionItemState(testType));
                }
            }
        }

        /**
         * Marks the first unmarked item of the given type. It returns false once every item of
         * that type is already marked, so extra calls do not push progress past the configured
         * count.
         */
        public Boolean complete(TestType type) {

            for (completionItemState item : items) {
                if (item.testType == type && !item.completed) {
                    item.completed = true;
                    return true;
                }
            }

            return false;
        }

        /**
         * Returns the weight of marked items divided by the weight of all items, clamped to 0..1.
         * With two Download items and one Upload item, one marked Download gives value(Download) /
         * (2·value(Download) + value(Upload)). It returns null when there are no items.
         */
        public Double progress() {

            if (this.items != null && this.items.size() > 0) {

                List<TestType> completedTestTypes = new ArrayList<>();
                for (completionItemState item : this.items) {
                    if (item.completed) {
                        completedTestTypes.add(item.testType);
                    }
                }

                Double numerator = weight(completedTestTypes);

                List<TestType> allTestTypes = new ArrayList<>();
                for (completionItemState item : this.items) {
                    if (item.testType != null) {
                        allTestTypes.add(item.testType);
                    }
                }

                Double denominator = weight(allTestTypes);

                if (numerator != null && denominator != null) {

                    Double weightedPercentage = numerator / denominator;

                    weightedPercentage = Math.max(0.0, weightedPercentage);
                    weightedPercentage = Math.min(1.0, weightedPercentage);

                    return weightedPercentage;
                }
            }

            return null;
        }

        /**
         * Sums TestType.value over the list, counting duplicates; an empty list gives 0.0.
         */
        public Double weight(List<TestType> testTypes) {

            double weight = 0.0;

            for (TestType item : testTypes) {
                weight += item.value;
            }

            return weight;
        }
    }

}
