package com.dormevio.android.corrlinksvideo.activities;

import static com.dormevio.android.corrlinksvideo.Drive.click;
import static com.dormevio.android.corrlinksvideo.Drive.dashboard;
import static com.dormevio.android.corrlinksvideo.Drive.started;
import static com.dormevio.android.corrlinksvideo.Drive.texts;
import static com.dormevio.android.corrlinksvideo.Drive.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.util.Base64;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.dormevio.android.corrlinksvideo.Drive;
import com.dormevio.android.corrlinksvideo.BrokerJob;
import com.dormevio.android.corrlinksvideo.R;
import com.dormevio.android.corrlinksvideo.common.ApplicationSharedPreferences;

import org.junit.Test;

public class DashboardJobTest extends BrokerJob {

    @Test
    public void dashboardListsRefreshesShowsInfoOnceAndLogsOut() throws Exception {
        MainActivity main = dashboard(broker, "visitor1@example.com", "visit-one");
        String screen = texts(main);
        for (String text : new String[]{"Run the audio/video test", "Visit with Doe, John (11111111)",
                "You can join in 02:", "You have more than one visit today.", "11111111 - Doe, John",
                "Visits can be cancelled by the facility at any time.", "Last Refreshed at: "}) {
            assertTrue(text, screen.contains(text));
        }

        // The account's info HTML is shown once.
        DialogFragment info = (DialogFragment) main.getFragmentManager().findFragmentByTag("info");
        WebView page = info.getDialog().findViewById(R.id.webView);
        String html = new String(Base64.decode(shadowOf(page).getLastLoadData().data, Base64.DEFAULT));
        assertTrue(html.contains("Welcome back."));
        info.getDialog().findViewById(R.id.doneButton).performClick();
        until(() -> !info.isAdded());

        TextView lastRefreshed = main.findViewById(R.id.lastRefreshTextView);
        String before = lastRefreshed.getText().toString();
        Thread.sleep(1100);
        shadowOf(main).clickMenuItem(R.id.refreshMenuItem);
        until(() -> !Drive.refreshing(main));
        assertNotEquals(before, lastRefreshed.getText().toString());
        assertEquals(3, ((ListView) main.findViewById(R.id.futureSessionListView)).getCount());
        assertSame(info, main.getFragmentManager().findFragmentByTag("info"));
        assertFalse(info.isAdded());

        click(main.findViewById(R.id.runTestListView), 0);
        assertEquals(TestNetworkActivity.class.getName(), started().getComponent().getClassName());

        shadowOf(main).clickMenuItem(R.id.aboutMenuItem);
        until(() -> main.getFragmentManager().findFragmentByTag("about") != null);

        ApplicationSharedPreferences saved = new ApplicationSharedPreferences(main);
        assertEquals("visitor1@example.com", saved.getLoggedInEmail());
        shadowOf(main).clickMenuItem(R.id.logoutMenuItem);
        assertNull(saved.getLoggedInEmail());
        assertNull(saved.getLoggedInUserPassword());
        assertEquals(LoginActivity.class.getName(), started().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }
}
