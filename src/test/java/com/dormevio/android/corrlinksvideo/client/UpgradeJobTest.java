/*
 * Tests the app's upgrade checks against the broker stub held in the inherited field broker: each
 * test sets the upgrade the stub reports with broker.setUpgrade, drives the screens through the
 * Drive helpers, and checks what is shown and which store Intent is started. The first test covers
 * a mandatory upgrade met at sign-in. The second queries the check directly through two clients,
 * then triggers it from the refresh menu, and ends on the stop-information screen.
 */
package com.dormevio.android.corrlinksvideo.client;

import static com.dormevio.android.corrlinksvideo.Drive.dashboard;
import static com.dormevio.android.corrlinksvideo.Drive.login;
import static com.dormevio.android.corrlinksvideo.Drive.next;
import static com.dormevio.android.corrlinksvideo.Drive.signIn;
import static com.dormevio.android.corrlinksvideo.Drive.started;
import static com.dormevio.android.corrlinksvideo.Drive.texts;
import static com.dormevio.android.corrlinksvideo.Drive.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.content.Intent;
import android.view.View;

import com.dormevio.android.corrlinksvideo.BrokerJob;
import com.dormevio.android.corrlinksvideo.R;
import com.dormevio.android.corrlinksvideo.activities.DisplayStopInformationActivity;
import com.dormevio.android.corrlinksvideo.activities.MainActivity;
import com.dormevio.android.corrlinksvideo.activities.UpgradeCheckDetailsActivity;

import org.junit.Test;

public class UpgradeJobTest extends BrokerJob {

    /**
     * The store link both upgrade paths must open; the first test compares it with the ACTION_VIEW
     * Intent from the update button, the second with the Intent from the dialog's row.
     */
    private static final String STORE = "market://details?id=com.dormevio.android.corrlinksvideo";

    @Test
    public void mandatoryUpgradeAtSignInOffersOnlyTheUpdate() {
        // The mandatory upgrade is set before signing in, so the next activity started after
        // sign-in is expected to be the upgrade screen.
        broker.setUpgrade("1.0.1", true);
        signIn(login(broker, "visitor1@example.com"), "visit-one", false);
        UpgradeCheckDetailsActivity upgrade = next(UpgradeCheckDetailsActivity.class);
        assertTrue(texts(upgrade).contains("A newer version (v1.0.1) of the app is available for download"));
        // A mandatory upgrade hides the later button, leaving update as the only way on.
        assertEquals(View.GONE, upgrade.findViewById(R.id.upgrade_check_detail_later).getVisibility());
        upgrade.findViewById(R.id.upgrade_check_detail_update).performClick();
        Intent store = started();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(STORE, store.getDataString());
        // Taking the update also finishes the upgrade screen, besides starting the store.
        assertTrue(upgrade.isFinishing());
    }

    @Test
    public void upgradeOnRefreshAndTheChecksReachTheBroker() throws Exception {
        MainActivity main = dashboard(broker, "visitor1@example.com", "visit-one");
        UpgradeCheckRequest request = new UpgradeCheckRequest();
        request.installedVersion = "1.0.0";
        // Before any upgrade is set on the stub, installed version 1.0.0 gets no optional upgrade
        // information back.
        assertNull(new UpgradeCheckClient(main).check(request).optionalUpgradeInformation);

        broker.setUpgrade("1.0.2", false);
        // The same request through UpgradeCheckClient and UpgradeService must give the same
        // answer; comparing toString ties the two paths together without listing every field
        // twice.
        OptionalUpgradeInformation viaUtility = new UpgradeCheckClient(main).check(request).optionalUpgradeInformation;
        OptionalUpgradeInformation viaService = new UpgradeService(main).check(request).optionalUpgradeInformation;
        assertEquals("1.0.2 false " + STORE, viaUtility.version + " " + viaUtility.isMandatory + " " + viaUtility.updateLocation);
        assertEquals(viaUtility.toString(), viaService.toString());
        // FutureSessionService reaches the same stub for identity data; its first issuer type is
        // expected to be State with three issuers.
        IdentityInfoSupport identity = new FutureSessionService(main).check();
        assertEquals("State", identity.issuerTypes.get(0).name);
        assertEquals(3, identity.issuerTypes.get(0).issuedBy.size());

        // With the upgrade now mandatory, the refresh is expected to open a dialog fragment tagged
        // upgrade, looked up once until sees it.
        broker.setUpgrade("1.0.2", true);
        shadowOf(main).clickMenuItem(R.id.refreshMenuItem);
        until(() -> main.getFragmentManager().findFragmentByTag("upgrade") != null);
        DialogFragment upgrade = (DialogFragment) main.getFragmentManager().findFragmentByTag("upgrade");
        String shown = texts(upgrade.getDialog());
        // The shown text is the failure message, so a mismatch prints what the dialog actually
        // said.
        assertTrue(shown, shown.startsWith("Upgrade required\nThis version of the app is no longer supported.") && shown.contains("1.0.2"));
        upgrade.getView().findViewById(R.id.upgradeLinearLayout).performClick();
        assertEquals(STORE, started().getDataString());

        // Stop information is shown directly through DisplayStopInformationActivity.show rather
        // than coming from the broker; its back button must finish only that screen and leave the
        // dashboard running.
        StopInformation stop = new StopInformation();
        stop.message = "Visits are paused for maintenance.";
        DisplayStopInformationActivity.show(main, stop);
        DisplayStopInformationActivity stopScreen = next(DisplayStopInformationActivity.class);
        assertTrue(texts(stopScreen).contains("Visits are paused for maintenance."));
        stopScreen.findViewById(R.id.back_from_stop_information).performClick();
        assertTrue(stopScreen.isFinishing());
        assertFalse(main.isFinishing());
    }
}
