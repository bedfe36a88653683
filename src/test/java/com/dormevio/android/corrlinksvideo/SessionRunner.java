package com.dormevio.android.corrlinksvideo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.dormevio.android.corrlinksvideo.activities.LoginActivity;
import com.dormevio.android.corrlinksvideo.activities.MainActivity;

import com.selnerix.atgav.activities.VideoSessionActivity;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.shadows.ShadowActivity;

import java.util.function.BooleanSupplier;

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

    /** Runs the main looper, as the device would, until the condition holds (at most seconds). */
    public static void await(String what, int seconds, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("waited " + seconds + " s for " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** Logs in through the login screen as visitor1 at the broker on 127.0.0.1; the dashboard. */
    public static MainActivity dashboard(int brokerPort) throws InterruptedException {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.emailAddressEditText)).setText("visitor1@example.com*dev*127.0.0.1:" + brokerPort);
        ((EditText) login.findViewById(R.id.passwordEditText)).setText("visit-one");
        login.findViewById(R.id.login_button).performClick();
        await("the dashboard", 20, () -> shadowOf(login).peekNextStartedActivity() != null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
        ListView joinList = main.findViewById(R.id.joinSessionListView);
        await("the join list", 20, () -> joinList.getAdapter() != null && joinList.getAdapter().getCount() > 0);
        return main;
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
     * Does what Android does with the VideoSessionActivity the caller starts for a result: runs it
     * (during, then until it finishes, at most seconds) and hands its result to the caller.
     */
    public static int runSession(Activity caller, int seconds, During during) throws Exception {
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
        ActivityController<VideoSessionActivity> controller =
                Robolectric.buildActivity(VideoSessionActivity.class, started.intent).setup();
        VideoSessionActivity activity = controller.get();
        during.run(activity);
        await("the video session to end", seconds, activity::isFinishing);
        int result = shadowOf(activity).getResultCode();
        controller.pause().stop().destroy();
        shadowOf(caller).receiveResult(started.intent, result, null);
        shadowOf(Looper.getMainLooper()).idle();
        return result;
    }
}
