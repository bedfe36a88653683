/*
 * Checks the login screen with Robolectric alone. The launcher opens the screen, and sign-in
 * checks that both the e-mail and password fields are filled. An e-mail ending in "*dev*" with a
 * host and port switches UtilityService into development mode against that server.
 * CustomAlertBoxFragment shows one alert at a time and can close the screen.
 */
package com.dormevio.android.corrlinksvideo.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.dormevio.android.corrlinksvideo.R;
import com.dormevio.android.corrlinksvideo.client.UtilityService;
import com.dormevio.android.corrlinksvideo.common.ApplicationMode;
import com.dormevio.android.corrlinksvideo.common.CustomAlertBoxFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Test
    public void launcherShowsLoginFormAndRequiresEachField() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The package's launch intent must name LoginActivity.
        assertEquals(LoginActivity.class.getName(), launch.getComponent().getClassName());
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();

        EditText email = activity.findViewById(R.id.emailAddressEditText);
        EditText password = activity.findViewById(R.id.passwordEditText);
        SwitchCompat rememberMe = activity.findViewById(R.id.rememberMe);
        Button signIn = activity.findViewById(R.id.login_button);
        assertTrue(email.isShown() && password.isShown() && rememberMe.isShown() && signIn.isShown());
        String required = activity.getString(R.string.error_field_required);

        email.setText("visitor@example.com");
        signIn.performClick();
        // With only the e-mail filled in, the required-field error lands on the password.
        assertEquals(required, password.getError().toString());

        email.setText("");
        password.setText("secret");
        signIn.performClick();
        // Filling in the password clears its error, and the empty e-mail now carries the error.
        assertNull(password.getError());
        assertEquals(required, email.getError().toString());

        // "*dev*HOST:PORT" selects DEVELOPMENT mode and that server
        email.setText("visitor@example.com*dev*127.0.0.1:9");
        signIn.performClick();
        UtilityService service = UtilityService.getInstance();
        assertEquals(ApplicationMode.DEVELOPMENT, service.getApplicationMode());
        // The mode and the server are read back from the UtilityService instance after this
        // sign-in attempt.
        assertEquals("127.0.0.1:9", service.getDevelopmentModeServerName());
    }

    @Test
    public void aNewAlertReplacesTheOneShowingAndClosesTheScreenWhenAsked() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        CustomAlertBoxFragment.show(activity, "first");
        shadowOf(Looper.getMainLooper()).idle();
        // The second show, with true, replaces the first under the same "CustomAlertBox" tag, so
        // one lookup finds it.
        CustomAlertBoxFragment.show(activity, "second", true);
        shadowOf(Looper.getMainLooper()).idle();
        View alert = activity.getFragmentManager().findFragmentByTag("CustomAlertBox").getView();
        assertEquals("second", ((TextView) alert.findViewById(R.id.messageTextView)).getText().toString());
        // Because the alert was shown with true, OK finishes the activity.
        alert.findViewById(R.id.okButton).performClick();
        assertTrue(activity.isFinishing());
    }
}
