package com.dormevio.android.corrlinksvideo;

import static com.dormevio.android.corrlinksvideo.Drive.await;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;


import com.selnerix.atgav.activities.VideoSessionActivity;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.shadows.ShadowActivity;


/**
 * The Robolectric runner for tests that run video sessions, and their steps. The JVM binds a
 * native library to the one class loader that loaded it, so the Java faces of the native codecs
 * stay outside the sandbox, shared with the plain codec tests.
 */
public class SessionRunner extends RobolectricTestRunner {
    private static final String PERMISSION_NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";

    public SessionRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquireClass("com.selnerix.atgvpx.Libvpx")
                .doNotAcquireClass("com.selnerix.atgvpx.VpxCodecCxPkt")
                .doNotAcquirePackage("com.selnerix.atgopus.")
                .build();
    }

    /** A tap on the view, then Allow at the system's permission prompt that it brings up. */
    public static void allow(Activity activity, View view) {
        view.performClick();
        Intent prompt = shadowOf(activity).getNextStartedActivityForResult().intent;
        String[] permissions = prompt.getStringArrayExtra(PERMISSION_NAMES);
        shadowOf(activity.getApplication()).grantPermissions(permissions);
        shadowOf(activity).receiveResult(prompt, Activity.RESULT_OK, new Intent()
                .putExtra(PERMISSION_NAMES, permissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[permissions.length]));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What a test does while a video session runs. */
    public interface During {
        void run(VideoSessionActivity session) throws Exception;
    }

    /**
     * Does what Android does with the full-screen VideoSessionActivity the caller starts for a
     * result: pauses the caller, runs the session over it, stopped (during, then until the session
     * finishes, at most seconds); then restarts and starts the caller, hands it the result and
     * resumes it.
     */
    public static int runSession(ActivityController<? extends Activity> screen, int seconds, During during) throws Exception {
        Activity caller = screen.get();
        String session = VideoSessionActivity.class.getName();
        await("the session start", 30, () -> {
            ShadowActivity.IntentForResult next = shadowOf(caller).peekNextStartedActivityForResult();
            if (next != null && !next.intent.getComponent().getClassName().equals(session)) {
                shadowOf(caller).getNextStartedActivityForResult();   // an earlier start, run already
                return false;
            }
            return next != null;
        });
        ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
        screen.pause();
        ActivityController<VideoSessionActivity> controller =
                Robolectric.buildActivity(VideoSessionActivity.class, started.intent).setup();
        screen.stop();
        VideoSessionActivity activity = controller.get();
        during.run(activity);
        await("the video session to end", seconds, activity::isFinishing);
        int result = shadowOf(activity).getResultCode();
        controller.pause();
        screen.restart().start();
        shadowOf(caller).receiveResult(started.intent, result, null);
        screen.resume();
        controller.stop().destroy();
        awaitSendersStopped();
        shadowOf(Looper.getMainLooper()).idle();
        return result;
    }

    /** Waits until the last session's senders have stopped: the native codecs keep one encoder each per process. */
    public static void awaitSendersStopped() {
        await("the last session's senders to stop", 20, () -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getName().equals("audioSender") || t.getClass().getName().endsWith("VideoSender$CameraThread")));
    }
}
