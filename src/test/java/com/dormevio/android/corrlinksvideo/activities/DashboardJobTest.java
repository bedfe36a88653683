/*
 * Drives the dashboard (MainActivity) end to end against the broker inherited from BrokerJob, and
 * checks its timers and its join-row adapter directly. The first test signs in through the Drive
 * helpers and then walks the screen: the visit rows, the one-time info dialog, a manual refresh,
 * the run-test row, About and logout. The second builds the screen from hand-made login data in an
 * intent. It steps the screen through pause, stop and resume to check that the timers stop while
 * it is away and start again on return, then injects a footer reason and recreates the screen. The
 * third reuses one row view for two visits to check that its countdown follows the new visit.
 */
package com.dormevio.android.corrlinksvideo.activities;

import static com.dormevio.android.corrlinksvideo.Drive.click;
import static com.dormevio.android.corrlinksvideo.Drive.dashboard;
import static com.dormevio.android.corrlinksvideo.Drive.field;
import static com.dormevio.android.corrlinksvideo.Drive.started;
import static com.dormevio.android.corrlinksvideo.Drive.texts;
import static com.dormevio.android.corrlinksvideo.Drive.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.dormevio.android.corrlinksvideo.Drive;
import com.dormevio.android.corrlinksvideo.BrokerJob;
import com.dormevio.android.corrlinksvideo.R;
import com.dormevio.android.corrlinksvideo.client.FutureSessionInformation;
import com.dormevio.android.corrlinksvideo.client.JsonService;
import com.dormevio.android.corrlinksvideo.client.LoginSessionInformation;
import com.dormevio.android.corrlinksvideo.client.LoginViewLoginData;
import com.dormevio.android.corrlinksvideo.client.NoLoginSessionInformation;
import com.dormevio.android.corrlinksvideo.client.UpcomingVideoSession;
import com.dormevio.android.corrlinksvideo.common.ApplicationSharedPreferences;
import com.dormevio.android.corrlinksvideo.displayadapter.JoinSessionDisplayAdapter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

public class DashboardJobTest extends BrokerJob {

    @Test
    public void dashboardListsRefreshesShowsInfoOnceAndLogsOut() throws Exception {
        // Signs visitor1 in through the helper and returns the dashboard that the sign-in lands
        // on.
        MainActivity main = dashboard(broker, "visitor1@example.com", "visit-one");
        // texts gathers the screen's strings into one, so each phrase below is a substring check;
        // "You can join in 02:" stops at the minutes, so the ticking seconds cannot break it.
        String screen = texts(main);
        for (String text : new String[]{"Run the audio/video test", "Visit with Doe, John (11111111)",
                "You can join in 02:", "You have more than one visit today.", "11111111 - Doe, John",
                "Visits can be cancelled by the facility at any time.", "Last Refreshed at: "}) {
            // The phrase itself is the failure message, so a failure names the missing phrase.
            assertTrue(text, screen.contains(text));
        }

        // The account's info HTML is shown once.
        DialogFragment info = (DialogFragment) main.getFragmentManager().findFragmentByTag("info");
        WebView page = info.getDialog().findViewById(R.id.webView);
        // The dialog's WebView was loaded with Base64 data, so the last loaded data is decoded
        // back to HTML before the welcome text is searched for.
        String html = new String(Base64.decode(shadowOf(page).getLastLoadData().data, Base64.DEFAULT));
        assertTrue(html.contains("Welcome back."));
        info.getDialog().findViewById(R.id.doneButton).performClick();
        // Done dismisses the fragment, and until waits for it to be removed.
        until(() -> !info.isAdded());

        TextView lastRefreshed = main.findViewById(R.id.lastRefreshTextView);
        String before = lastRefreshed.getText().toString();
        // More than a second passes, so the refreshed "Last Refreshed at" label can differ from
        // the one read before.
        Thread.sleep(1100);
        shadowOf(main).clickMenuItem(R.id.refreshMenuItem);
        until(() -> !Drive.refreshing(main));
        assertNotEquals(before, lastRefreshed.getText().toString());
        assertEquals(3, ((ListView) main.findViewById(R.id.futureSessionListView)).getCount());
        // The refresh keeps the same dismissed info fragment and does not show the info again.
        assertSame(info, main.getFragmentManager().findFragmentByTag("info"));
        assertFalse(info.isAdded());

        // Row 0 of the run-test list opens the network test screen.
        click(main.findViewById(R.id.runTestListView), 0);
        assertEquals(TestNetworkActivity.class.getName(), started().getComponent().getClassName());

        shadowOf(main).clickMenuItem(R.id.aboutMenuItem);
        // About appears as a fragment tagged "about", which is waited for rather than expected at
        // once.
        until(() -> main.getFragmentManager().findFragmentByTag("about") != null);

        ApplicationSharedPreferences saved = new ApplicationSharedPreferences(main);
        assertEquals("visitor1@example.com", saved.getLoggedInEmail());
        shadowOf(main).clickMenuItem(R.id.logoutMenuItem);
        // Logging out clears both saved credentials, opens the login screen and finishes the
        // dashboard.
        assertNull(saved.getLoggedInEmail());
        assertNull(saved.getLoggedInUserPassword());
        assertEquals(LoginActivity.class.getName(), started().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    /** A dashboard whose next visit is under an hour away, with a visit to join in ten minutes. */
    @Test
    public void nextVisitRefreshAndJoinRowsStopWhileAwayAndFootersAndInfoComeBack() throws Exception {
        // The login data is built by hand and passed as JSON in the "data" extra, so no broker is
        // involved; the login is 600 000 ms, ten minutes, in the past.
        LoginViewLoginData data = new LoginViewLoginData();
        data.loginDate = new Date(System.currentTimeMillis() - 600_000);
        data.futureSessionInformation = new FutureSessionInformation(new ArrayList<>(), null);
        data.futureSessionInformation.nextSessionInSecs = 3600;
        data.infoHTML = "<p>Welcome back.</p>";
        UpcomingVideoSession visit = new UpcomingVideoSession();
        // The visit opens 1200 s after login, which is about 600 s from now, so after a second on
        // screen the row reads 09:5x.
        visit.canJoinSessionInSecs = 1200;
        visit.sessionEndsInSecs = 3000;
        data.sessionInformation = new LoginSessionInformation(Collections.singletonList(visit));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("data", JsonService.getInstance().toJson(data));
        // setup takes the screen through create, start and resume.
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class, intent).setup();

        // field reads the private timer by reflection; it must exist while the screen is resumed.
        assertNotNull(field(screen.get(), "nextSessionRefreshTimer"));
        TextView row = ((ListView) screen.get().findViewById(R.id.joinSessionListView)).getChildAt(0).findViewById(R.id.infoTextView);
        screen.pause().stop();
        assertNull(field(screen.get(), "nextSessionRefreshTimer"));
        // Blanking the row lets any tick during the five idle seconds show up as text.
        row.setText("");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("", row.getText().toString());   // no row timer ticks while away
        // On return the timer is made again, and the row's countdown is redrawn within one second.
        screen.restart().start().resume();
        assertNotNull(field(screen.get(), "nextSessionRefreshTimer"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(row.getText().toString().matches("You can join in 09:\\d\\d"));

        // A later refresh with a reason shows the footer that an earlier one hid.
        MainActivity main = screen.get();
        TextView footer = main.findViewById(R.id.joinSessionFooterTextView);
        // The first data has no noSessionInformation, so the footer starts hidden.
        assertEquals(View.GONE, footer.getVisibility());
        data.noSessionInformation = new NoLoginSessionInformation();
        data.noSessionInformation.reason = "No visits today.";
        // The private loginData is replaced by reflection and updateListViews is called directly,
        // in place of a broker refresh that now carries a reason.
        Field loginData = MainActivity.class.getDeclaredField("loginData");
        loginData.setAccessible(true);
        loginData.set(main, data);
        main.updateListViews();
        assertEquals(View.VISIBLE, footer.getVisibility());
        assertEquals("No visits today.", footer.getText().toString());

        // The info dialog is still there when the screen is recreated (rotated).
        screen.recreate();
        DialogFragment info = (DialogFragment) screen.get().getFragmentManager().findFragmentByTag("info");
        assertNotNull(info.getDialog().findViewById(R.id.webView));
    }

    @Test
    public void aRecycledJoinRowCountsOnlyForItsNewVisit() {
        Date login = new Date();
        // ending can be joined now and ends one second after login; later opens 3725 s after
        // login, which is 62:05.
        UpcomingVideoSession ending = new UpcomingVideoSession(), later = new UpcomingVideoSession();
        ending.canJoinSessionInSecs = 0;
        ending.sessionEndsInSecs = 1;
        later.canJoinSessionInSecs = 3725;
        later.sessionEndsInSecs = 7200;
        JoinSessionDisplayAdapter adapter = new JoinSessionDisplayAdapter(RuntimeEnvironment.getApplication(),
                R.layout.join_session_display, Arrays.asList(ending, later), login, new Handler(Looper.getMainLooper()));
        ListView list = new ListView(RuntimeEnvironment.getApplication());
        // The row is first made for the visit that ends after one second.
        View row = adapter.getView(0, null, list);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // Handing the row back as convertView for position 1 must return the same view, now bound
        // to the later visit.
        assertSame(row, adapter.getView(1, row, list));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));   // the first visit's time has run out
        TextView info = row.findViewById(R.id.infoTextView);
        // 1.2 s after login, the later visit reads 62:05 less about a second, so 62:03 or 62:04,
        // with nothing left over from the ended first visit.
        assertTrue(info.getText().toString(), info.getText().toString().matches("You can join in 62:0\\d"));
    }

}
