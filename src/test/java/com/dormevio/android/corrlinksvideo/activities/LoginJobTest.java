/*
 * Signs in through the login screen against the broker from BrokerJob and follows what happens
 * next. A correct sign-in must hand the dashboard everything it needs for its own refreshes as
 * JSON in the "data" extra, and the dashboard must list the account's visits. With remember-me,
 * the password must be saved in a form that does not contain it, and a fresh login screen must
 * then sign in by itself. A wrong password must show the broker's message, clear the password
 * field and keep the screen open.
 */
package com.dormevio.android.corrlinksvideo.activities;

import static com.dormevio.android.corrlinksvideo.Drive.dialog;
import static com.dormevio.android.corrlinksvideo.Drive.login;
import static com.dormevio.android.corrlinksvideo.Drive.next;
import static com.dormevio.android.corrlinksvideo.Drive.signIn;
import static com.dormevio.android.corrlinksvideo.Drive.started;
import static com.dormevio.android.corrlinksvideo.Drive.texts;
import static com.dormevio.android.corrlinksvideo.Drive.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.dormevio.android.corrlinksvideo.Drive;
import com.dormevio.android.corrlinksvideo.BrokerJob;
import com.dormevio.android.corrlinksvideo.R;
import com.dormevio.android.corrlinksvideo.client.JsonService;
import com.dormevio.android.corrlinksvideo.client.LoginViewLoginData;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class LoginJobTest extends BrokerJob {

    @Test
    public void signInShowsTheAccountsVisitsAndRememberMeSignsInAtTheNextStart() {
        // The third argument turns remember-me on.
        signIn(login(broker, "visitor1@example.com"), "visit-one", true);
        Intent intent = started();
        // What the dashboard's own refresh needs comes from the login screen.
        LoginViewLoginData data = JsonService.getInstance().fromJson(intent.getStringExtra("data"), LoginViewLoginData.class);
        assertEquals("visitor1@example.com", data.loginCredentials.emailAddress);
        assertEquals("visit-one", data.loginCredentials.password);
        // Account 1001 and the location code NRT come from the broker's data for visitor1.
        assertEquals(1001, (int) data.accountDetails.accountId);
        assertEquals("NRT", data.validateLocationCode);
        assertNotNull(data.loginDate);
        assertTrue(data.infoHTML.contains("Welcome back"));

        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // The dashboard refreshes when it starts, and the checks wait until that refresh is done.
        until(() -> !Drive.refreshing(main));
        String screen = texts(main);
        for (String row : new String[]{"Visit with Doe, John (11111111)", "Visit with Roe, Richard (22222222)",
                "22222222 - Roe, Richard", "Visits can be cancelled by the facility at any time."}) {
            assertTrue(row, screen.contains(row));
        }
        assertEquals(3, ((android.widget.ListView) main.findViewById(R.id.futureSessionListView)).getCount());

        // The password is saved sealed, and the next start signs in by itself with it.
        String saved = PreferenceManager.getDefaultSharedPreferences(main).getString("__PASSWORD__", "");
        // The value saved under "__PASSWORD__" must be present and must not contain the plain
        // password.
        assertFalse(saved, saved.isEmpty() || saved.contains("visit-one"));
        // A new login screen, built with no intent, fills in the remembered e-mail.
        LoginActivity nextStart = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals("visitor1@example.com", ((EditText) nextStart.findViewById(R.id.emailAddressEditText)).getText().toString());
        // next returns the dashboard that this automatic sign-in opened.
        MainActivity again = next(MainActivity.class);
        assertTrue(texts(again).contains("Visit with Doe, John (11111111)"));
        assertTrue(nextStart.isFinishing());
    }

    @Test
    public void wrongPasswordShowsTheBrokersMessageAndStays() {
        LoginActivity login = signIn(login(broker, "visitor1@example.com"), "visit-two", true);
        until(() -> dialog() != null && dialog().isShowing());
        // The dialog carries the broker's own error text.
        assertTrue(texts(dialog()).contains("The e-mail address or password is not correct."));
        assertEquals("", ((EditText) login.findViewById(R.id.passwordEditText)).getText().toString());
        assertFalse(login.isFinishing());
        // No screen was started.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
