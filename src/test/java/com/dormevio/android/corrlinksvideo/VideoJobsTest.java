package com.dormevio.android.corrlinksvideo;

import static com.dormevio.android.corrlinksvideo.SessionRunner.allow;
import static com.dormevio.android.corrlinksvideo.Drive.await;
import static com.dormevio.android.corrlinksvideo.Drive.dashboard;
import static com.dormevio.android.corrlinksvideo.SessionRunner.runSession;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.dormevio.android.corrlinksvideo.activities.JoinSessionActivity;
import com.dormevio.android.corrlinksvideo.activities.MainActivity;
import com.dormevio.android.corrlinksvideo.activities.TestNetworkActivity;
import com.dormevio.android.corrlinksvideo.client.JsonService;
import com.dormevio.android.corrlinksvideo.client.LoginViewLoginData;
import com.dormevio.android.corrlinksvideo.client.UpcomingVideoSession;
import com.dormevio.android.corrlinksvideo.fragments.PermissionFragment;
import com.dormevio.android.corrlinksvideo.fragments.TestPlaybackConfirmationFragment;
import com.dormevio.android.corrlinksvideo.fragments.TestPlaybackIntroductionFragment;
import com.dormevio.android.corrlinksvideo.fragments.TestResultsFragment;
import com.dormevio.android.corrlinksvideo.fragments.TestVideoConfirmationFragment;
import com.dormevio.android.corrlinksvideo.fragments.TestVideoIntroductionFragment;
import com.google.gson.JsonObject;
import com.selnerix.atgav.VideoSession;
import com.selnerix.atgav.activities.VideoSessionActivity;

import broker.BrokerServer;
import device.FrontCamera;
import device.Microphone;
import device.RenderedFrames;
import device.TextureSurfaces;
import media.MediaPeer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioTrack;

import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/** The audio/video test and joining a visit, each from the dashboard, against the stand-ins. */
@RunWith(SessionRunner.class)
@Config(shadows = {FrontCamera.class, TextureSurfaces.class, RenderedFrames.class})
public class VideoJobsTest {
    // Bytes of audio written to any AudioTrack in this test, summed by the listener added in
    // startStandIns; a value above 0 means sound reached playback.
    private final AtomicLong played = new AtomicLong();
    private BrokerServer broker;
    private MediaPeer.Running media;

    @Before
    public void startStandIns() throws Exception {
        // Port 0 leaves the broker's port to be read back with broker.port(), which Drive.login
        // puts into the login text; 5004 is the same port the media peer gets on the next line.
        broker = BrokerServer.start(0, "stubs/broker-data.json", "10.77.0.2", 5004);
        media = MediaPeer.run(5004);
        // A test can replace this peer before signing in, as the firewall test does.
        broker.onSessionStart(media);
        Microphone.install();
        // The camera and frame counters are static fields, read as FrontCamera.framesDelivered and
        // RenderedFrames.count, so these shadows are reset before every test.
        FrontCamera.reset();
        TextureSurfaces.reset();
        RenderedFrames.reset();
        ShadowAudioTrack.addAudioDataListener((track, audio, format) -> played.addAndGet(audio.length));
    }

    @After
    public void stopStandIns() throws Exception {
        media.close();
        broker.stop();
    }

    // Idles the main looper for up to 60 s until the fragment in content_frame is of the given
    // type, then returns it; if a different fragment stays, the test fails with the type's simple
    // name in the message.
    private static Fragment screen(FragmentActivity activity, Class<? extends Fragment> type) throws Exception {
        await(type.getSimpleName(), 60, () -> type.isInstance(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame)));
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    // Clicks each view id in order on the fragment's view, then idles the main looper once so the
    // work the clicks posted runs before the next step.
    private static void tap(Fragment screen, int... ids) {
        for (int id : ids) {
            screen.getView().findViewById(id).performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ActivityController<TestNetworkActivity> runTestFrom(MainActivity main) {
        // Clicks the first row of the run-test list and builds TestNetworkActivity from the intent
        // MainActivity started, so the test screen gets the app's own extras.
        shadowOf((ListView) main.findViewById(R.id.runTestListView)).performItemClick(0);
        return Robolectric.buildActivity(TestNetworkActivity.class, shadowOf(main).getNextStartedActivity()).setup();
    }

    private static boolean passed(Fragment results) {
        String summary = ((TextView) results.getView().findViewById(R.id.resultsListView)).getText().toString();
        // Passed only if the summary begins with Test_PassedMessage filled in with manufacturer
        // and model joined by a dash, e.g. maker X and model Y give X-Y.
        return summary.startsWith(results.getString(R.string.Test_PassedMessage, Build.MANUFACTURER + "-" + Build.MODEL));
    }

    private String storedResultCode() throws Exception {
        // Waits up to 20 s for exactly one entry in the broker's testResults, so a second stored
        // result also keeps the wait going until it fails; then returns that entry's request
        // resultCd.
        await("the stored result", 20, () -> broker.state().getAsJsonArray("testResults").size() == 1);
        JsonObject stored = broker.state().getAsJsonArray("testResults").get(0).getAsJsonObject();
        return stored.getAsJsonObject("request").get("resultCd").getAsString();
    }

    @Test
    public void audioVideoTestFromTheDashboard() throws Exception {
        ActivityController<TestNetworkActivity> testScreen = runTestFrom(dashboard(broker, "visitor1@example.com", "visit-one"));
        TestNetworkActivity test = testScreen.get();

        // The network test passes; camera and microphone are not allowed yet.
        Fragment permissions = screen(test, PermissionFragment.class);
        // Camera first, then microphone, each through its own prompt; doneButton is tapped only
        // once both are granted.
        allow(test, permissions.getView().findViewById(R.id.cameraPermissionTextView));
        allow(test, permissions.getView().findViewById(R.id.microphonePermissionTextView));
        tap(permissions, R.id.doneButton);
        tap(screen(test, TestVideoIntroductionFragment.class), R.id.beginButton);

        // The session: the other party sends the app's streams back, records them and leaves.
        assertEquals(VideoSessionActivity.RESULT_OTHER_PARTY_LEFT, runSession(testScreen, 60, session -> { }));
        // Frames rendered so far, kept so the playback step can require more than ten new ones on
        // top.
        int rendered = RenderedFrames.count;
        // More than ten rendered frames, more than ten camera frames and any played audio together
        // show that media went out and came back.
        assertTrue(rendered > 10 && played.get() > 0 && FrontCamera.framesDelivered > 10);
        // Answers yes for both audio and video, as a person who saw and heard both would, then
        // continues.
        tap(screen(test, TestVideoConfirmationFragment.class), R.id.audioPositiveRadioButton, R.id.videoPositiveRadioButton, R.id.continueButton);

        // The playback: the recording comes back, then the other party leaves.
        tap(screen(test, TestPlaybackIntroductionFragment.class), R.id.beginButton);
        assertEquals(VideoSessionActivity.RESULT_OTHER_PARTY_LEFT, runSession(testScreen, 60, session -> { }));
        // Playback must render more than ten frames beyond the count kept after the first session.
        assertTrue(RenderedFrames.count > rendered + 10);
        tap(screen(test, TestPlaybackConfirmationFragment.class), R.id.audioPositiveRadioButton, R.id.videoPositiveRadioButton, R.id.continueButton);

        assertTrue(passed(screen(test, TestResultsFragment.class)));
        assertEquals("OK", storedResultCode());
        List<JsonObject> sessions = broker.sessions();
        // The session log lists the test session before the playback one.
        assertEquals("test", sessions.get(0).get("kind").getAsString());
        assertEquals("playback", sessions.get(1).get("kind").getAsString());
    }

    @Test
    public void audioVideoTestWithNothingComingBackEndsWithTheFirewallAlert() throws Exception {
        broker.onSessionStart(null);   // the other party never joins
        // With both permissions granted up front, the flow reaches the video introduction without
        // the permission screen.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        ActivityController<TestNetworkActivity> testScreen = runTestFrom(dashboard(broker, "visitor1@example.com", "visit-one"));
        TestNetworkActivity test = testScreen.get();
        tap(screen(test, TestVideoIntroductionFragment.class), R.id.beginButton);

        // The session gets only 10 s to finish after during returns; inside, the camera must first
        // deliver frames, then idleFor advances the main looper's clock by 30 s so the session's
        // timers run out without real waiting.
        assertEquals(VideoSessionActivity.RESULT_NO_DATA, runSession(testScreen, 10, session -> {
            await("the camera", 20, () -> FrontCamera.framesDelivered > 10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        }));
        // The no-data result brings up the firewall alert; its positive button leads on to the
        // results screen, which must show a failure stored as BADAV.
        AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(test.getString(R.string.Error_Firewall), shadowOf(alert).getMessage().toString());
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(passed(screen(test, TestResultsFragment.class)));
        assertEquals("BADAV", storedResultCode());
    }

    @Test
    public void joinAVisitFromTheDashboard() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        MainActivity main = dashboard(broker, "visitor1@example.com", "visit-one");
        // The started intent is taken rather than built straight away, so its login data can be
        // edited before JoinSessionActivity sees it.
        shadowOf((ListView) main.findViewById(R.id.joinSessionListView)).performItemClick(0);
        // The dashboard has been open for a minute since its login: the visit has a minute less left.
        Intent joinIntent = shadowOf(main).getNextStartedActivity();
        LoginViewLoginData loginData = JsonService.getInstance().fromJson(joinIntent.getStringExtra("loginData"), LoginViewLoginData.class);
        // 60_000 ms is one minute; moving loginDate back shortens the visit's remaining time,
        // counted from loginDate, by that minute.
        loginData.loginDate = new Date(loginData.loginDate.getTime() - 60_000);
        // The edited login data is written back as JSON, replacing the extra the app wrote.
        joinIntent.putExtra("loginData", JsonService.getInstance().toJson(loginData));
        UpcomingVideoSession visit = JsonService.getInstance().fromJson(joinIntent.getStringExtra("upcomingVideoSession"), UpcomingVideoSession.class);
        ActivityController<JoinSessionActivity> joinScreen = Robolectric.buildActivity(JoinSessionActivity.class, joinIntent).setup();
        JoinSessionActivity join = joinScreen.get();

        // The network test passes (no slow-network warning), the visit can be joined now:
        // api/Session, then the live session, until the visit's end.
        int result = runSession(joinScreen, 10, session -> {
            assertNull(ShadowAlertDialog.getLatestAlertDialog());
            // Time left in ms: loginDate plus sessionEndsInSecs times 1000, minus now; e.g. 3600 s
            // for a visit whose login was moved 60 s back gives about 3,540,000 ms.
            long left = loginData.loginDate.getTime() + visit.sessionEndsInSecs * 1000L - System.currentTimeMillis();
            int timeout = ((VideoSession) session.getIntent().getSerializableExtra("Session")).getSessionTimeOutMs();
            // The session's timeout may exceed the time left by at most 1 s, so a timeout taken
            // from the full visit length would fail by the shifted minute.
            assertTrue(timeout + " ms of " + left, timeout <= left + 1000);
            // Frames rendered, audio played and the incoming-video status gone together show media
            // arrived in both directions.
            await("both streams", 30, () -> RenderedFrames.count > 10 && played.get() > 0
                    && session.findViewById(com.selnerix.atgav.R.id.incoming_video_status).getVisibility() == View.GONE);
            // The visit's time runs out.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(30));
        });
        // The visit's time running out ends the session with this result, and JoinSessionActivity
        // then finishes as well.
        assertEquals(VideoSessionActivity.RESULT_SESSION_OVER, result);
        assertTrue(join.isFinishing());
        assertEquals("visit", broker.sessions().get(0).get("kind").getAsString());
        // The broker's log records the visit kind and the session id of the visit that was joined,
        // which must be 501.
        assertEquals(501, broker.sessions().get(0).get("sessionId").getAsInt());
    }
}
