/*
 * Drives the future-visit list on the dashboard against the broker stub: rejecting, cancelling and
 * accepting visits, the identity and terms-of-use forms behind Accept, and dialogs outliving a
 * stopped or recreated screen. The helpers are used in a fixed order: act taps a visit row and
 * then an action row in the dialog that opens, confirm presses a button on whichever AlertDialog
 * is on top, refreshed waits for the list to settle on given ids, and alert reads and dismisses a
 * message. Two dashboards signed in as the same visitor let one go stale, so its actions reach the
 * broker after the other has already changed the visit.
 */
package com.dormevio.android.corrlinksvideo.fragments;

import static com.dormevio.android.corrlinksvideo.Drive.click;
import static com.dormevio.android.corrlinksvideo.Drive.dashboard;
import static com.dormevio.android.corrlinksvideo.Drive.dialog;
import static com.dormevio.android.corrlinksvideo.Drive.texts;
import static com.dormevio.android.corrlinksvideo.Drive.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dormevio.android.corrlinksvideo.Drive;
import com.dormevio.android.corrlinksvideo.BrokerJob;
import com.dormevio.android.corrlinksvideo.R;
import com.dormevio.android.corrlinksvideo.activities.MainActivity;
import com.dormevio.android.corrlinksvideo.client.FutureSession;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

public class FutureVisitJobTest extends BrokerJob {

    /**
     * Joins the visit ids of all list rows in list order with single spaces; trim drops the
     * leading space, so an empty list gives an empty string.
     */
    private static String visitIds(MainActivity main) {
        ListView list = main.findViewById(R.id.futureSessionListView);
        StringBuilder ids = new StringBuilder();
        for (int i = 0; i < list.getCount(); i++) {
            ids.append(' ').append(((FutureSession) list.getItemAtPosition(i)).visitId);
        }
        return ids.toString().trim();
    }

    /**
     * Returns the first row whose visitId matches, or null when no row does.
     */
    private static FutureSession visit(MainActivity main, int visitId) {
        ListView list = main.findViewById(R.id.futureSessionListView);
        for (int i = 0; i < list.getCount(); i++) {
            if (((FutureSession) list.getItemAtPosition(i)).visitId == visitId) {
                return (FutureSession) list.getItemAtPosition(i);
            }
        }
        return null;
    }

    /** Taps the visit's row, then the action's row in the visit dialog. */
    @SuppressWarnings("unchecked")
    private static void act(MainActivity main, int visitId, String action) {
        ListView list = main.findViewById(R.id.futureSessionListView);
        // The row's position is looked up in the adapter from the same object visit returned, then
        // that row is clicked.
        click(list, ((ArrayAdapter<FutureSession>) list.getAdapter()).getPosition(visit(main, visitId)));
        until(() -> true);
        ListView actions = dialog().findViewById(R.id.actionsListView);
        for (int i = 0; i < actions.getCount(); i++) {
            // Each action row's view is built from the adapter to read its label; the first label
            // equal to action is clicked, and if none matches the test fails with an
            // AssertionError naming the action.
            if (action.equals(((TextView) actions.getAdapter().getView(i, null, actions)).getText().toString())) {
                click(actions, i);
                until(() -> true);
                return;
            }
        }
        throw new AssertionError(action + " not offered");
    }

    /**
     * button is a DialogInterface button constant; the dialog on top may be a platform or an
     * AndroidX AlertDialog, so both types are handled.
     */
    private static void confirm(int button) {
        Dialog d = dialog();
        if (d instanceof android.app.AlertDialog) {
            ((android.app.AlertDialog) d).getButton(button).performClick();
        } else {
            ((androidx.appcompat.app.AlertDialog) d).getButton(button).performClick();
        }
        until(() -> true);
    }

    private static void refreshed(MainActivity main, String visitIds) {
        // Waits for both the refresh to end and the ids to match, so a list read mid-refresh
        // neither passes nor fails early.
        until(() -> !Drive.refreshing(main) && visitIds.equals(visitIds(main)));
    }

    private static String alert() {
        // Waits for a dialog with an OK button, reads all its text, then dismisses it with OK
        // before returning the text.
        until(() -> dialog().findViewById(R.id.okButton) != null);
        String text = texts(dialog());
        dialog().findViewById(R.id.okButton).performClick();
        return text;
    }

    @Test
    public void rejectAndCancelAfterConfirmingDropTheVisit() {
        // stale is signed in first and not refreshed afterwards, so its list still holds visits
        // that main later removes at the broker.
        MainActivity stale = dashboard(broker, "visitor1@example.com", "visit-one");
        MainActivity main = dashboard(broker, "visitor1@example.com", "visit-one");
        // The stub's visits are listed as 603, 601 then 602.
        assertEquals("603 601 602", visitIds(main));

        act(main, 601, "Reject");
        confirm(DialogInterface.BUTTON_NEGATIVE);   // Keep visit
        // The first Reject was backed out with the negative button, so 601 is still there to
        // reject for real.
        act(main, 601, "Reject");
        confirm(DialogInterface.BUTTON_POSITIVE);
        refreshed(main, "603 602");
        act(main, 602, "Cancel");
        confirm(DialogInterface.BUTTON_POSITIVE);
        refreshed(main, "603");

        // A visit that is gone: the broker's refusal is shown.
        act(stale, 602, "Cancel");
        confirm(DialogInterface.BUTTON_POSITIVE);
        assertTrue(alert().contains("This visit is no longer available. Please refresh."));
    }

    @Test
    public void acceptAsksForIdentityAndTermsThenReachesTheBroker() {
        MainActivity stale = dashboard(broker, "visitor1@example.com", "visit-one");
        MainActivity main = dashboard(broker, "visitor1@example.com", "visit-one");
        // Accept opens the identity form instead of going to the broker; the issuer spinner is
        // waited on until it holds three entries.
        act(main, 601, "Accept");
        Dialog identity = dialog();
        Spinner issuer = identity.findViewById(R.id.issuerTypeSpinner);
        until(() -> issuer.getCount() == 3);

        identity.findViewById(R.id.acceptButton).performClick();
        until(() -> true);
        // Submitting the empty form lists every missing field in one dialog, whose text ends with
        // its Close button; the negative button dismisses it.
        assertEquals("Please correct the following\nPlease select the issuer type.\nPlease select who issued the ID.\n"
                + "Please select the ID type.\nPlease enter the ID number.\nPlease read and accept the terms of use.\nClose",
                texts(dialog()));
        confirm(DialogInterface.BUTTON_NEGATIVE);

        // After issuer position 1 is selected the form is expected to read State, Texas and
        // Driver's license at the top.
        issuer.setSelection(1);
        until(() -> true);
        assertTrue(texts(identity).startsWith("State\nTexas\nDriver's license\n"));
        ((Spinner) identity.findViewById(R.id.identityTypeSpinner)).setSelection(3);   // Other: needs a description
        until(() -> true);
        // Identity type position 3 shows the description field, so the next submit still lists the
        // missing description along with the terms.
        assertEquals(View.VISIBLE, identity.findViewById(R.id.identityAdditionalDescriptionLinearLayout).getVisibility());
        ((EditText) identity.findViewById(R.id.identityNumberEditText)).setText("A-778");
        identity.findViewById(R.id.acceptButton).performClick();
        until(() -> true);
        assertEquals("Please correct the following\nPlease describe the ID.\nPlease read and accept the terms of use.\nClose",
                texts(dialog()));
        confirm(DialogInterface.BUTTON_NEGATIVE);
        ((EditText) identity.findViewById(R.id.identityAdditionalDescriptionEditText)).setText("Tribal ID");

        // Tapping the terms opens the broker's terms page; accepting is confirmed.
        identity.findViewById(R.id.termsOfUseLinearLayout).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        until(() -> true);
        Dialog terms = dialog();
        WebView page = terms.findViewById(R.id.webView);
        // The terms page is served by the stub, so its URL carries the stub's port.
        assertEquals("http://127.0.0.1:" + broker.port() + "/doc/terms-of-use.html", shadowOf(page).getLastLoadedUrl());
        terms.findViewById(R.id.acceptButton).performClick();
        until(() -> true);
        // Accepting in the terms dialog brings up a confirmation; its positive button confirms,
        // and the identity form then shows the terms as accepted.
        confirm(DialogInterface.BUTTON_POSITIVE);
        until(() -> texts(identity).contains("Terms of use: accepted"));

        identity.findViewById(R.id.acceptButton).performClick();
        // The full form closes on submit; once refreshing stops, the stub's first future visit
        // holds the identity JSON exactly as the form sent it.
        until(() -> !identity.isShowing() && !Drive.refreshing(main));
        JsonObject kept = broker.state().getAsJsonArray("futureVisits").get(0).getAsJsonObject();
        assertEquals("{\"type\":13,\"number\":\"A-778\",\"issuedBy\":101,\"issuerType\":1,\"description\":\"Tribal ID\"}",
                kept.get("identityInfo").toString());
        // After acceptance visit 601 reads Scheduled and offers a single action, listed as 3.
        until(() -> "Scheduled".equals(visit(main, 601).statusMessage));
        assertEquals("[3]", visit(main, 601).actions.toString());

        // An action the visit no longer allows: the broker's refusal is shown.
        act(stale, 601, "Reject");
        confirm(DialogInterface.BUTTON_POSITIVE);
        assertTrue(alert().contains("This action is not allowed for this visit."));
    }

    @Test
    public void identityFormLoadsAgainAfterLeavingAndIgnoresTermsAcceptedAsItCloses() {
        Drive.signIn(Drive.login(broker, "visitor1@example.com"), "visit-one", true);
        // The dashboard is built through an ActivityController so the test can pause, stop,
        // restart and resume the same activity.
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class, Drive.started()).setup();
        MainActivity main = screen.get();
        until(() -> !Drive.refreshing(main));

        // Leaving before the issuer types come in: they load when the form is seen again.
        List<Runnable> waiting = new ArrayList<>();
        // AsyncTask work is parked in waiting instead of run, so the issuer load started by Accept
        // is still pending while the screen is stopped and restarted.
        ShadowPausedAsyncTask.overrideExecutor(waiting::add);
        act(main, 601, "Accept");
        Dialog identity = dialog();
        Spinner issuer = identity.findViewById(R.id.issuerTypeSpinner);
        screen.pause().stop();
        screen.restart().start().resume();
        // The executor is restored before the parked tasks run, and the spinner on the same form
        // must still reach three issuer types afterwards.
        ShadowPausedAsyncTask.overrideExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        new ArrayList<>(waiting).forEach(Runnable::run);
        until(() -> issuer.getCount() == 3);

        // The terms, accepted as the form under them is closed: the answer reaches a form that is gone.
        identity.findViewById(R.id.termsOfUseLinearLayout).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        until(() -> true);
        // Terms are accepted and confirmed, then the form is cancelled; the test passes once the
        // form is no longer showing.
        dialog().findViewById(R.id.acceptButton).performClick();
        until(() -> true);
        ((androidx.appcompat.app.AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        identity.findViewById(R.id.cancelButton).performClick();
        until(() -> !identity.isShowing());
    }

    @Test
    public void theVisitDialogComesBackWhenTheScreenIsRecreated() {
        Drive.signIn(Drive.login(broker, "visitor1@example.com"), "visit-one", true);
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class, Drive.started()).setup();
        until(() -> !Drive.refreshing(screen.get()));
        act(screen.get(), 601, "Accept");
        screen.recreate();   // rotated
        until(() -> !Drive.refreshing(screen.get()));
        // The recreated activity must hold a dialog fragment tagged futureSession whose dialog
        // still shows the visit text 11111111.
        Dialog visit = ((DialogFragment) screen.get().getFragmentManager().findFragmentByTag("futureSession")).getDialog();
        assertTrue(texts(visit).contains("11111111"));
    }
}
