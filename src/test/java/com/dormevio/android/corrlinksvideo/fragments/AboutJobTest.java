/*
 * Drives the About dialog opened from the dashboard menu and checks what each control changes: the
 * firewall flag on UtilityService, the help and video Intents, test mode's effect on the next
 * refresh, and the video encoder settings stored in ApplicationSharedPreferences. The about helper
 * opens the dialog through the menu and waits for its fragment, so each later step that needs the
 * dialog again calls it afresh before reading views.
 */
package com.dormevio.android.corrlinksvideo.fragments;

import static com.dormevio.android.corrlinksvideo.Drive.dashboard;
import static com.dormevio.android.corrlinksvideo.Drive.next;
import static com.dormevio.android.corrlinksvideo.Drive.started;
import static com.dormevio.android.corrlinksvideo.Drive.texts;
import static com.dormevio.android.corrlinksvideo.Drive.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dormevio.android.corrlinksvideo.Drive;
import com.dormevio.android.corrlinksvideo.BrokerJob;
import com.dormevio.android.corrlinksvideo.R;
import com.dormevio.android.corrlinksvideo.activities.ConfigureEncoderActivity;
import com.dormevio.android.corrlinksvideo.activities.MainActivity;
import com.dormevio.android.corrlinksvideo.client.UtilityService;
import com.dormevio.android.corrlinksvideo.common.ApplicationSharedPreferences;

import org.junit.Test;

public class AboutJobTest extends BrokerJob {

    /**
     * Clicks the About menu item, waits until the fragment manager holds a fragment tagged about,
     * and returns it; the cast expects that fragment to be a DialogFragment.
     */
    private static DialogFragment about(MainActivity main) {
        shadowOf(main).clickMenuItem(R.id.aboutMenuItem);
        until(() -> main.getFragmentManager().findFragmentByTag("about") != null);
        return (DialogFragment) main.getFragmentManager().findFragmentByTag("about");
    }

    @Test
    public void aboutShowsVersionAndModeSwitchesHelpAndEncoderSettings() {
        MainActivity main = dashboard(broker, "visitor2@example.com", "visit-two");
        View about = about(main).getView();
        // The version line is the version name followed by a parenthesised number, and the
        // environment line names the mode.
        assertEquals("1.0.0 (1)", ((TextView) about.findViewById(R.id.versionTextView)).getText().toString());
        assertEquals("DEVELOPMENT", ((TextView) about.findViewById(R.id.environmentTextView)).getText().toString());

        // The firewall switch takes effect on the shared UtilityService at once, with no Done or
        // save step before the check.
        about.findViewById(R.id.firewallSwitch).performClick();
        assertTrue(UtilityService.getInstance().isFirewallEnabled());
        about.findViewById(R.id.helpFilesTextView).performClick();
        Intent help = started();
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        // Help and video links are compared with UtilityService's own settings, so the test holds
        // whatever URLs those settings carry.
        assertEquals(UtilityService.getInstance().getHelpIndexUrlSetting(), help.getDataString());
        about.findViewById(R.id.videosTextView).performClick();
        assertEquals(UtilityService.getInstance().getYouTubeChannelUrlSetting(), started().getDataString());

        // Test mode: the next refresh shows the sample visits instead of the account's.
        about.findViewById(R.id.testModeSwitch).performClick();
        // Done comes before the refresh; the sample visit is looked for only once refreshing has
        // stopped.
        about.findViewById(R.id.doneButton).performClick();
        shadowOf(main).clickMenuItem(R.id.refreshMenuItem);
        until(() -> !Drive.refreshing(main));
        assertTrue(texts(main).contains("11111111 - Testerson, John"));

        // About is opened again through the helper to reach the encoder screen.
        about(main).getView().findViewById(R.id.configureVideoEncoder).performClick();
        ConfigureEncoderActivity encoder = next(ConfigureEncoderActivity.class);
        EditText minQ = encoder.findViewById(R.id.minQEditText);
        EditText maxQ = encoder.findViewById(R.id.maxQEditText);
        EditText bitRate = encoder.findViewById(R.id.bitRateEditText);
        // Defaults are minQ 20, maxQ 63 and bit rate 200, read from the three fields joined with
        // spaces.
        assertEquals("20 63 200", minQ.getText() + " " + maxQ.getText() + " " + bitRate.getText());
        minQ.setText("10");
        // A non-numeric maxQ must block the save: the field gets an error and the screen stays
        // open; only after 50 and 350 are entered does save finish it.
        maxQ.setText("fifty");
        encoder.findViewById(R.id.saveButton).performClick();
        assertNotNull(maxQ.getError());
        maxQ.setText("50");
        bitRate.setText("350");
        encoder.findViewById(R.id.saveButton).performClick();
        assertTrue(encoder.isFinishing());

        // What the next video session reads.
        ApplicationSharedPreferences settings = new ApplicationSharedPreferences(main);
        // A new ApplicationSharedPreferences on the dashboard reads back the saved values 10, 50
        // and 350 as ints.
        assertEquals(10, settings.getVideoEncoderMinQ());
        assertEquals(50, settings.getVideoEncoderMaxQ());
        assertEquals(350, settings.getVideoEncoderBitRate());

        about(main).getView().findViewById(R.id.configureVideoEncoder).performClick();
        encoder = next(ConfigureEncoderActivity.class);
        // The reopened encoder screen loads the saved minQ 10 rather than the default 20.
        assertEquals("10", ((EditText) encoder.findViewById(R.id.minQEditText)).getText().toString());
        // Reset writes the defaults back at once, so the same settings object reads 20 and 200
        // again with no save.
        encoder.findViewById(R.id.resetButton).performClick();
        assertEquals(20, settings.getVideoEncoderMinQ());
        assertEquals(200, settings.getVideoEncoderBitRate());
    }
}
