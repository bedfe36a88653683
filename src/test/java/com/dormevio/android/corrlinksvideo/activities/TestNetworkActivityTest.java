/*
 * Runs TestNetworkActivity, the network test reached from the dashboard's run-test row, against a
 * BrokerServer that each test starts and the After method stops; its speed-test plan is replaced
 * where a case needs it. The helpers sign in, tap the row and build the test screen from the
 * intent it starts. waitFor then watches the screen's content frame for the fragment it moves to:
 * the video introduction when every stage passes, or the results list when one fails. Stored
 * outcomes are read back from the broker's state, in speedTestResults for measured runs and in
 * testResults for the result code and token. A loopback ServerSocket that never answers holds a
 * download open, so Back and leaving can be tried in the middle of a test.
 */
package com.dormevio.android.corrlinksvideo.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.dormevio.android.corrlinksvideo.Drive.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.dormevio.android.corrlinksvideo.Drive;
import com.dormevio.android.corrlinksvideo.R;
import com.dormevio.android.corrlinksvideo.Screen;
import com.dormevio.android.corrlinksvideo.client.NetworkTestResult;
import com.dormevio.android.corrlinksvideo.client.NetworkTestType;
import com.dormevio.android.corrlinksvideo.client.TestState;
import com.dormevio.android.corrlinksvideo.fragments.TestResultsFragment;
import com.dormevio.android.corrlinksvideo.fragments.TestVideoFragment;
import com.dormevio.android.corrlinksvideo.fragments.TestVideoIntroductionFragment;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.selnerix.atgav.activities.VideoSessionActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import broker.BrokerServer;

/** The network test (job 6): from the dashboard's run-test row, against the stand-in broker. */
@RunWith(RobolectricTestRunner.class)
public class TestNetworkActivityTest {

    private BrokerServer broker;
    private ServerSocket silent;   // accepts connections but never answers

    @After
    public void stop() throws Exception {
        // Both are null-checked, since only some tests create them.
        if (silent != null) silent.close();
        if (broker != null) broker.stop();
    }

    @Test
    public void runTestRowMeasuresThePlanAndMovesOn() throws Exception {
        broker = BrokerServer.start(0, "stubs/broker-data.json", "10.77.0.2", 5004);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);

        // visitor1's plan: two downloads and two uploads (weight 4 each), two pings (weight 1)
        TestNetworkActivity passing = runTestFromDashboard("visitor1@example.com", "visit-one");
        // Each progress value seen while waiting is kept, sorted and without duplicates.
        Set<Integer> progress = new TreeSet<>();
        Fragment next = waitFor("the app", 20, () -> {
            progress.add(passing.progressBar.getProgress());
            return passing.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        });
        assertTrue(next instanceof TestVideoIntroductionFragment);
        // With weights 4, 4, 4, 4, 1 and 1 the total is 18, so the steps are 4/18 = 22, 8/18 = 44,
        // 12/18 = 66, 16/18 = 88, 17/18 = 94 and 18/18 = 100, truncated; polling may miss some of
        // them but must see 100 and nothing else.
        assertTrue(progress + "", List.of(0, 22, 44, 66, 88, 94, 100).containsAll(progress) && progress.contains(100));
        JsonObject stored = lastSpeedTestResult();
        // The stored result is tied to this run through the test state's token.
        assertEquals(passing.testState.testToken, stored.get("token").getAsString());
        assertFalse(stored.get("failed").getAsBoolean());
        // A passing run's stored speeds and ping must meet these bounds.
        assertTrue(stored.get("downloadSpeed").getAsInt() >= 65536 && stored.get("uploadSpeed").getAsInt() >= 32768);
        assertTrue(stored.get("latency").getAsInt() <= 250);
        // There is one result for each stage: download, upload and ping.
        assertEquals(3, passing.testState.networkTestResults.size());
        assertTrue(passing.testState.getNetworkTestsSucceeded());

        // visitor2's plan asks for more than 2 GB/s each way
        TestNetworkActivity failing = runTestFromDashboard("visitor2@example.com", "visit-two");
        // This time there is no introduction fragment, because the failed run ends on the results.
        Fragment results = waitFor("the app", 20, () -> failing.getSupportFragmentManager().findFragmentById(R.id.content_frame));
        assertTrue(results instanceof TestResultsFragment);
        // Idling lets the results list fill before its rows are counted.
        shadowOf(Looper.getMainLooper()).idle();
        ListView rows = results.getView().findViewById(R.id.networkResultsListView);
        assertEquals(3, rows.getAdapter().getCount());
        List<String> texts = Screen.texts(results.getView());
        assertTrue(texts.toString(), texts.containsAll(List.of("Download speed", "Upload speed", "Ping time")));
        stored = lastSpeedTestResult();
        assertTrue(stored.get("failed").getAsBoolean());
        assertEquals("Your network is not fast enough for video visits. See the results below.",
                ((TextView) results.getView().findViewById(R.id.resultsListView)).getText().toString());
        // The broker is also sent the outcome, BADNET with the same token, which waitFor allows to
        // arrive after the screen has changed.
        JsonObject testResult = waitFor("the app", 20, () -> last(broker.state().getAsJsonArray("testResults"))).getAsJsonObject("request");
        assertEquals("BADNET", testResult.get("resultCd").getAsString());
        assertEquals(failing.testState.testToken, testResult.get("testToken").getAsString());
    }

    /** Samples that could not be measured are left out; a stage without any is an error at its threshold that fails the run. */
    @Test
    public void unreachableUrlsGiveNoSamplesAndAFailedStageFailsTheRun() throws Exception {
        // Nothing listens on the closed port, so requests to this URL get no answer from a server.
        String unreachable = "http://127.0.0.1:" + closedPort() + "/speedtest";
        // An upload count of 0 gives that stage no samples, while the download has one size and
        // one unreachable URL.
        broker = brokerWithPlan("{ download: { goodBelowBytesPerSecond: 65536, sizesInBytes: [262144], urls: ['" + unreachable + "'] },"
                + " upload: { goodBelowBytesPerSecond: 32768, count: 0, urls: ['" + unreachable + "'] },"
                + " latency: { goodBelowMs: 250, sitesToPing: ['127.0.0.1'] } }");
        TestNetworkActivity test = runTestFromDashboard("visitor1@example.com", "visit-one");
        assertTrue(waitFor("the app", 20, () -> test.getSupportFragmentManager().findFragmentById(R.id.content_frame)) instanceof TestResultsFragment);

        List<NetworkTestResult> results = test.testState.networkTestResults;
        NetworkTestResult download = results.get(0), upload = results.get(1), ping = results.get(2);
        // The download still counts as measured, with a finite speed above zero.
        assertTrue(download.successful && download.speed > 0 && !Double.isInfinite(download.speed));
        assertFalse(upload.successful);
        assertEquals(0.0, upload.speed, 0);
        // The upload, with no samples, fails with speed 0 and keeps its plan threshold of 32768 as
        // its minimum.
        assertEquals(32768.0, upload.minimum, 0);
        assertTrue(ping.successful);
        JsonObject stored = lastSpeedTestResult();
        // One failed stage marks the whole stored run as failed; the upload is stored as 0 and the
        // download as its speed truncated to int.
        assertTrue(stored.get("failed").getAsBoolean());
        assertEquals(0, stored.get("uploadSpeed").getAsInt());
        assertEquals((int) download.speed, stored.get("downloadSpeed").getAsInt());
    }

    /** A body without Content-Length is measured, an upload sends the plan's size, and all pings failing fail. */
    @Test
    public void chunkedDownloadSizedUploadAndFailedPingsAreReportedAsSuch() throws Exception {
        HttpServer chunked = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        chunked.createContext("/", ex -> {
            // A response length of 0 makes HttpServer send the body chunked, with no
            // Content-Length; the body is 65536 zero bytes.
            ex.sendResponseHeaders(200, 0);
            try (OutputStream body = ex.getResponseBody()) { body.write(new byte[65536]); }
        });
        chunked.start();
        try {
            // A threshold of 1 byte per second lets any measured transfer pass, and the ping host
            // ends in .invalid, a name that never resolves.
            broker = brokerWithPlan("{ download: { goodBelowBytesPerSecond: 1, urls: ['http://127.0.0.1:" + chunked.getAddress().getPort() + "/'] },"
                    + " upload: { goodBelowBytesPerSecond: 1, uploadFileSize: 262144 },"
                    + " latency: { goodBelowMs: 250, sitesToPing: ['no-such-host.invalid'] } }");
            TestNetworkActivity test = runTestFromDashboard("visitor1@example.com", "visit-one");
            assertTrue(waitFor("the app", 20, () -> test.getSupportFragmentManager().findFragmentById(R.id.content_frame)) instanceof TestResultsFragment);
            List<NetworkTestResult> results = test.testState.networkTestResults;
            assertTrue(results.get(0).successful && results.get(1).successful);
            // The broker counts 262144 uploaded bytes, the plan's uploadFileSize.
            assertEquals(262144, broker.state().get("uploadedBytes").getAsInt());
            // Every ping fails, so the ping stage fails.
            assertFalse(results.get(2).successful);
        } finally {
            chunked.stop(0);
        }
    }

    @Test
    public void aFailedPlanRequestShowsItsMessage() throws Exception {
        broker = BrokerServer.start(0, "stubs/broker-data.json", "10.77.0.2", 5004);
        Drive.signIn(Drive.login(broker, "visitor1@example.com"), "visit-one", false);
        MainActivity dashboard = Drive.next(MainActivity.class);
        // Stopping the broker after sign-in makes the plan request fail.
        broker.stop();
        shadowOf((ListView) dashboard.findViewById(R.id.runTestListView)).performItemClick(0);
        TestNetworkActivity test = Drive.next(TestNetworkActivity.class);
        Fragment results = waitFor("the app", 20, () -> test.getSupportFragmentManager().findFragmentById(R.id.content_frame));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(test.getString(R.string.upgrade_check_failed),
                ((TextView) results.getView().findViewById(R.id.resultsListView)).getText().toString());
    }

    @Test
    public void backDuringTheTestCancelsItAndStoresTheAbortedResult() throws Exception {
        broker = brokerWithSilentDownload();
        TestNetworkActivity test = runTestFromDashboard("visitor1@example.com", "visit-one");
        // The lambda gives null until progress is above zero, which means the test has reached the
        // download that waits on the silent socket.
        waitFor("the app", 20, () -> test.progressBar.getProgress() > 0 ? true : null);   // the download waits for an answer

        // The socket closes about 200 ms later on another thread, so the stuck transfer ends after
        // Back has been handled.
        closeSilentSoon();
        // Back is sent as a full key-down and key-up pair.
        test.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        test.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(test.isFinishing());

        JsonObject testResult = waitFor("the app", 20, () -> last(broker.state().getAsJsonArray("testResults"))).getAsJsonObject("request");
        assertEquals("BADFIREWALL", testResult.get("resultCd").getAsString());   // started, then aborted
        assertEquals(test.testState.testToken, testResult.get("testToken").getAsString());
        // An aborted run stores no speed-test result at all.
        assertEquals(0, broker.state().getAsJsonArray("speedTestResults").size());
    }

    @Test
    public void aResultWithoutAnOutcomeDoesNotFailTheStoredRun() {
        TestNetworkActivity screen = Robolectric.buildActivity(TestNetworkActivity.class).setup().get();
        // A blank TestState replaces the screen's own before the handler runs.
        screen.testState = new TestState();
        NetworkTestResult unknown = new NetworkTestResult();
        unknown.type = NetworkTestType.PingTime;
        // The ping result has no outcome set, and storeTestResultHandler must not mark the run as
        // failed because of it.
        assertFalse(screen.storeTestResultHandler(List.of(unknown)).failed);
    }

    @Test
    public void leavingDuringTheTestAndComingBackRunsItAgain() throws Exception {
        broker = brokerWithSilentDownload();
        ActivityController<TestNetworkActivity> screen = Robolectric.buildActivity(TestNetworkActivity.class,
                runTestIntent("visitor1@example.com", "visit-one")).setup();
        waitFor("the app", 20, () -> screen.get().progressBar.getProgress() > 0 ? true : null);   // the download waits

        closeSilentSoon();   // the rerun's transfer fails at once
        // Leaving and coming back runs the test again; with the silent socket closed, its download
        // fails and the run ends on the results.
        screen.pause().stop();
        screen.restart().start().resume();
        assertTrue(waitFor("the app", 20, () -> screen.get().getSupportFragmentManager().findFragmentById(R.id.content_frame)) instanceof TestResultsFragment);
    }

    /** The video test's start request, cancelled by leaving before it was sent, is sent on return. */
    @Test
    public void theVideoTestsStartRequestIsSentAgainOnReturn() throws Exception {
        broker = BrokerServer.start(0, "stubs/broker-data.json", "10.77.0.2", 5004);
        // The test state is taken from the run-test intent's "testState" extra, and a bare screen
        // with no intent is then set to the video introduction for that state.
        TestState state = runTestIntent("visitor1@example.com", "visit-one").getParcelableExtra("testState");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        ActivityController<TestNetworkActivity> screen = Robolectric.buildActivity(TestNetworkActivity.class).setup();
        screen.get().getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, TestVideoIntroductionFragment.newInstance(state)).commitNow();
        List<Runnable> waiting = new ArrayList<>();
        // Collecting AsyncTasks instead of running them holds the video test's start request until
        // the screen has left and returned.
        ShadowPausedAsyncTask.overrideExecutor(waiting::add);
        screen.get().findViewById(R.id.beginButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Begin has moved on to the video fragment while its request still waits in the list.
        assertTrue(screen.get().getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof TestVideoFragment);
        screen.pause().stop();
        screen.restart().start().resume();
        // A copy is run again, so tasks queued while running do not disturb the loop.
        new ArrayList<>(waiting).forEach(Runnable::run);
        // The start request ends in startActivityForResult for VideoSessionActivity.
        ShadowActivity.IntentForResult session = waitFor("the session start", 20, () -> shadowOf(screen.get()).getNextStartedActivityForResult());
        assertEquals(VideoSessionActivity.class.getName(), session.intent.getComponent().getClassName());
    }

    private TestNetworkActivity runTestFromDashboard(String email, String password) {
        return Robolectric.buildActivity(TestNetworkActivity.class, runTestIntent(email, password)).setup().get();
    }

    /** Signs in and taps the dashboard's run-test row: the intent of the test screen it starts. */
    private Intent runTestIntent(String email, String password) {
        // The false argument leaves remember-me off.
        Drive.signIn(Drive.login(broker, email), password, false);
        MainActivity dashboard = Drive.next(MainActivity.class);
        shadowOf((ListView) dashboard.findViewById(R.id.runTestListView)).performItemClick(0);
        Intent intent = Drive.started();
        assertEquals(TestNetworkActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** A plan whose download waits on a server that takes the connection and never answers. */
    private BrokerServer brokerWithSilentDownload() throws Exception {
        // Bound to loopback with a backlog of 5, the socket has connections queued by the system
        // without any accept, so a client's request is never answered.
        silent = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        return brokerWithPlan("{ download: { goodBelowBytesPerSecond: 65536, urls: ['http://127.0.0.1:" + silent.getLocalPort() + "/'] },"
                + " latency: { goodBelowMs: 250, sitesToPing: ['127.0.0.1'] } }");
    }

    /** The waiting transfer ends within the second the app waits after Back or on leaving. */
    private void closeSilentSoon() {
        new Thread(() -> {
            // Sleeping 200 ms lets the caller send Back or leave the screen first.
            try { Thread.sleep(200); silent.close(); } catch (Exception e) { throw new AssertionError(e); }
        }).start();
    }

    private static int closedPort() throws Exception {
        // try-with-resources closes the socket on return, so the port has no listener when a test
        // uses it.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            return s.getLocalPort();
        }
    }

    /** The stand-in with its data file, the network-test plan replaced. */
    private static BrokerServer brokerWithPlan(String plan) throws Exception {
        // The lambda replaces the data's "speedTest" member with the plan, parsed by Gson's
        // JsonParser, which accepts the plan's unquoted keys and single quotes.
        return Drive.broker(data -> data.add("speedTest", JsonParser.parseString(plan)));
    }

    private JsonObject lastSpeedTestResult() {
        // Returns the request body of the last stored speed-test result.
        return last(broker.state().getAsJsonArray("speedTestResults")).getAsJsonObject("request");
    }

    private static JsonObject last(JsonArray array) {
        // An empty array gives null, so waitFor callers see null until the broker has stored
        // something.
        return array.size() == 0 ? null : array.get(array.size() - 1).getAsJsonObject();
    }
}
