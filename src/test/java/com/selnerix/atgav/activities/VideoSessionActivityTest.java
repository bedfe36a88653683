/*
 * Runs VideoSessionActivity under Robolectric with a shadowed front camera, texture surfaces and
 * rendered-frame counter, sending to a port nothing listens on, so no media returns. The tests
 * check three things: a second surface-available call keeps the running session manager; pausing
 * before the queued background setup runs keeps the camera off; and, with nothing received, a test
 * session ends with RESULT_NO_DATA after 30 s while a visit ends only when its 60-second session
 * time runs out, with RESULT_SESSION_OVER. Each test starts from reset shadow counters, and each
 * waits for the senders to stop before the next begins.
 */
package com.selnerix.atgav.activities;

import static com.dormevio.android.corrlinksvideo.Drive.await;
import static com.dormevio.android.corrlinksvideo.Drive.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.TextureView;

import com.dormevio.android.corrlinksvideo.SessionRunner;
import com.selnerix.atgav.R;
import com.selnerix.atgav.VideoEncoderConfiguration;
import com.selnerix.atgav.VideoSession;

import device.FrontCamera;
import device.Microphone;
import device.RenderedFrames;
import device.TextureSurfaces;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.annotation.Config;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(SessionRunner.class)
@Config(shadows = {FrontCamera.class, TextureSurfaces.class, RenderedFrames.class})
public class VideoSessionActivityTest {

    @Before
    public void startFromZero() {
        // The shadows keep static counters, so each test must zero them first.
        FrontCamera.reset();
        TextureSurfaces.reset();
        RenderedFrames.reset();
    }

    @After
    public void sendersStopped() {
        SessionRunner.awaitSendersStopped();
    }

    /** Sends camera and microphone to 10.77.0.2 on a port no one serves, so nothing comes back. */
    private VideoSessionActivity start(int port, boolean isTest, int sessionTimeOutMs) throws Exception {
        Microphone.install();
        // A baseline, because start runs twice in one test and the counter keeps the first run's
        // frames.
        int framesBefore = FrontCamera.framesDelivered;
        VideoSessionActivity activity = Robolectric.buildActivity(VideoSessionActivity.class, intent(port, isTest, sessionTimeOutMs)).setup().get();
        // Waits until more than five new camera frames and some microphone bytes have arrived, so
        // the session is really sending.
        await("camera frames and microphone samples", 20,
                () -> FrontCamera.framesDelivered > framesBefore + 5 && Microphone.bytesRead.get() > 0);
        return activity;
    }

    private static Intent intent(int port, boolean isTest, int sessionTimeOutMs) {
        VideoSession session = new VideoSession(new InetSocketAddress("10.77.0.2", port), 900001, isTest, false,
                1200, sessionTimeOutMs, new VideoEncoderConfiguration(20, 63, 200), null);
        // The activity reads its VideoSession from the "Session" extra.
        return new Intent(RuntimeEnvironment.getApplication(), VideoSessionActivity.class).putExtra("Session", session);
    }

    @Test
    public void anIncomingSurfaceAvailableAgainStartsNoSecondSession() throws Exception {
        VideoSessionActivity visit = start(15008, false, 60_000);
        // Reads the private videoSessionManager field so the object can be compared after the
        // callback.
        Object running = field(visit, "videoSessionManager");
        TextureView incoming = visit.findViewById(R.id.incoming_texture_view);
        // Calls the incoming view's listener again, as when the surface becomes available once
        // more.
        incoming.getSurfaceTextureListener().onSurfaceTextureAvailable(incoming.getSurfaceTexture(), 640, 480);
        assertSame(running, field(visit, "videoSessionManager"));
        // Advancing the main looper 60 s passes the visit's 60_000 ms session time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));   // the visit's time runs out
        assertTrue(visit.isFinishing());
    }

    @Test
    public void leavingBeforeTheSessionIsUpStartsNoCamera() throws Exception {
        Microphone.install();
        List<Runnable> waiting = new ArrayList<>();
        // AsyncTask work goes into this list instead of running, so the test chooses when setup
        // happens.
        ShadowPausedAsyncTask.overrideExecutor(waiting::add);
        ActivityController<VideoSessionActivity> screen = Robolectric.buildActivity(VideoSessionActivity.class, intent(15010, false, 60_000)).setup();
        assertEquals(1, waiting.size());   // the RTP session and its senders, still to be made
        // Pausing before the held task runs is the case under test.
        screen.pause();
        // Iterates over a copy, in case running a task queues another into the list.
        new ArrayList<>(waiting).forEach(Runnable::run);
        // Ten rounds of sleep and idle give threads and posted main-thread work time to start the
        // camera if the code wrongly did so.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(0, FrontCamera.framesDelivered);
    }

    @Test
    public void noDataEndsATestSessionAfter30sButNotAVisit() throws Exception {
        VideoSessionActivity test = start(15004, true, 6000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertTrue(test.isFinishing());
        assertEquals(VideoSessionActivity.RESULT_NO_DATA, shadowOf(test).getResultCode());
        // Nothing was rendered, since no media came back.
        assertEquals(0, RenderedFrames.count);

        VideoSessionActivity visit = start(15006, false, 60_000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        // At 30 s a visit is still running: lack of data does not end it.
        assertFalse(visit.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        // It ends by 60 s, when its 60_000 ms session time is over.
        assertTrue(visit.isFinishing());
        assertEquals(VideoSessionActivity.RESULT_SESSION_OVER, shadowOf(visit).getResultCode());
    }
}
