package com.dormevio.android.corrlinksvideo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.dormevio.android.corrlinksvideo.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: runs the app under Robolectric, its host here, as Android would. It launches the
 * manifest's launcher activity, prints the texts the screen shows and writes a PNG of the screen
 * (target/start.png). Given a login (system properties start.email and start.password), it types
 * it into the login form, signs in and shows the screen that follows the same way
 * (target/signed-in.png). Run by the README's start command; not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp")   // a phone's screen, so the whole dashboard shows
public class Start {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity activity = show(launch, "target/start.png");

        String email = System.getProperty("start.email", "");
        if (!email.isEmpty()) {
            ((TextView) activity.findViewById(R.id.emailAddressEditText)).setText(email);
            ((TextView) activity.findViewById(R.id.passwordEditText)).setText(System.getProperty("start.password", ""));
            System.out.println("Signing in as " + email);
            activity.findViewById(R.id.login_button).performClick();
            Drive.until(() -> activity.isFinishing() || (Drive.dialog() != null && Drive.dialog().isShowing()));
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) {
                show(next, "target/signed-in.png");
            }
            Dialog dialog = Drive.dialog();
            if (dialog != null && dialog.isShowing()) {
                System.out.println("On top of it a dialog shows:");
                for (String text : Screen.texts(dialog.getWindow().getDecorView())) {
                    System.out.println("  " + text);
                }
            }
        }
    }

    private static Activity show(Intent intent, String png) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        if (activity instanceof MainActivity) {
            Drive.until(() -> !Drive.refreshing((MainActivity) activity));
        }
        System.out.println("Started " + type.getSimpleName() + ", the screen shows:");
        for (String text : Screen.texts(activity.getWindow().getDecorView())) {
            System.out.println("  " + text);
        }
        Screen.png(activity, png);
        System.out.println("Screen image: " + png);
        return activity;
    }
}
