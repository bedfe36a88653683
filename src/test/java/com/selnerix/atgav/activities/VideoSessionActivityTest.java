package com.selnerix.atgav.activities;

import static com.dormevio.android.corrlinksvideo.Drive.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.dormevio.android.corrlinksvideo.SessionRunner;
import com.selnerix.atgav.VideoEncoderConfiguration;
import com.selnerix.atgav.VideoSession;

import device.FrontCamera;
import device.Microphone;
import device.RenderedFrames;
import device.TextureSurfaces;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.net.InetSocketAddress;
import java.time.Duration;

@RunWith(SessionRunner.class)
@Config(shadows = {FrontCamera.class, TextureSurfaces.class, RenderedFrames.class})
public class VideoSessionActivityTest {

    @Before
    public void startFromZero() {
        FrontCamera.reset();
        TextureSurfaces.reset();
        RenderedFrames.reset();
    }

    /** Sends camera and microphone to 10.77.0.2 on a port no one serves, so nothing comes back. */
    private VideoSessionActivity start(int port, boolean isTest, int sessionTimeOutMs) throws Exception {
        Microphone.install();
        int framesBefore = FrontCamera.framesDelivered;
        VideoSession session = new VideoSession(new InetSocketAddress("10.77.0.2", port), 900001, isTest, false,
                1200, sessionTimeOutMs, new VideoEncoderConfiguration(20, 63, 200), null);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoSessionActivity.class);
        intent.putExtra("Session", session);
        VideoSessionActivity activity = Robolectric.buildActivity(VideoSessionActivity.class, intent).setup().get();
        await("camera frames and microphone samples", 20,
                () -> FrontCamera.framesDelivered > framesBefore + 5 && Microphone.bytesRead.get() > 0);
        return activity;
    }

    @Test
    public void noDataEndsATestSessionAfter30sButNotAVisit() throws Exception {
        VideoSessionActivity test = start(15004, true, 6000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertTrue(test.isFinishing());
        assertEquals(VideoSessionActivity.RESULT_NO_DATA, shadowOf(test).getResultCode());
        assertEquals(0, RenderedFrames.count);

        VideoSessionActivity visit = start(15006, false, 60_000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertFalse(visit.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertTrue(visit.isFinishing());
        assertEquals(VideoSessionActivity.RESULT_SESSION_OVER, shadowOf(visit).getResultCode());
    }
}
