/*
 * Checks JoinSessionActivity, the screen between a dashboard join row and the video visit, under
 * SessionRunner. Two tests build the screen from JSON extras: a visit that ended long ago must
 * show the session-ended dialog and close on OK, and a visit with no login data must leave the
 * screen open. The rest start at a signed-in dashboard on a broker whose latency threshold is
 * zero, which these tests rely on to bring up the slow-network dialog. They check that the join
 * countdown halts while the screen is away and is gone after Back, and that a start request held
 * back while the screen was left is sent after it returns. They also check that allowing camera
 * and microphone on the permission screen restarts the join for the same visit.
 */
package com.dormevio.android.corrlinksvideo.activities;

import static com.dormevio.android.corrlinksvideo.SessionRunner.allow;
import static com.dormevio.android.corrlinksvideo.Drive.await;
import static com.dormevio.android.corrlinksvideo.Drive.dashboard;
import static com.dormevio.android.corrlinksvideo.Drive.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.dormevio.android.corrlinksvideo.Drive;
import com.dormevio.android.corrlinksvideo.R;
import com.dormevio.android.corrlinksvideo.SessionRunner;
import com.dormevio.android.corrlinksvideo.client.JsonService;
import com.dormevio.android.corrlinksvideo.client.LoginViewLoginData;
import com.dormevio.android.corrlinksvideo.client.UpcomingVideoSession;
import com.dormevio.android.corrlinksvideo.fragments.PermissionFragment;

import broker.BrokerServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@RunWith(SessionRunner.class)
public class JoinSessionActivityTest {

    @Test
    public void aVisitAlreadyOverShowsTheSessionEndedDialog() {
        // The dashboard was opened an hour ago; the visit ended half an hour after that.
        LoginViewLoginData loginData = new LoginViewLoginData();
        // canJoinSessionInSecs and sessionEndsInSecs count from loginDate, so with a login 3 600
        // 000 ms ago the end at 1800 s lies 1800 s in the past.
        loginData.loginDate = new Date(System.currentTimeMillis() - 3_600_000);
        UpcomingVideoSession visit = new UpcomingVideoSession();
        visit.visitId = 501;
        visit.canJoinSessionInSecs = 0;
        visit.sessionEndsInSecs = 1800;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), JoinSessionActivity.class);
        intent.putExtra("loginData", JsonService.getInstance().toJson(loginData));
        intent.putExtra("upcomingVideoSession", JsonService.getInstance().toJson(visit));
        JoinSessionActivity join = Robolectric.buildActivity(JoinSessionActivity.class, intent).setup().get();

        // The latest alert is matched by its message against the Session_EndedMessage string.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(join.getString(R.string.Session_EndedMessage), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs the work that the click posted before the finish is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(join.isFinishing());
    }

    @Test
    public void aVisitWithoutLoginDataOpensTheJoinScreen() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), JoinSessionActivity.class);
        intent.putExtra("upcomingVideoSession", JsonService.getInstance().toJson(new UpcomingVideoSession()));
        // With only a default visit and no "loginData" extra, the screen must not close itself
        // during setup.
        assertFalse(Robolectric.buildActivity(JoinSessionActivity.class, intent).setup().get().isFinishing());
    }

    @Test
    public void leavingOrBackDuringTheJoinCountdownStopsIt() throws Exception {
        // The plan's latency threshold is set to 0 ms, which these tests count on to make the
        // screen's network test fail and raise the slow-network dialog.
        BrokerServer broker = Drive.broker(data -> data.getAsJsonObject("speedTest").getAsJsonObject("latency").addProperty("goodBelowMs", 0));
        try {
            // Row 1 is a visit that still counts down before it can be joined, unlike row 0.
            ActivityController<JoinSessionActivity> screen = slowNetworkJoinScreen(broker, 1);
            JoinSessionActivity join = screen.get();
            joinAnyway();
            TextView countdown = join.findViewById(R.id.countDownTextView);
            // Joining anyway shows the mm:ss countdown to the visit, here at minute 01 or 02.
            assertTrue(countdown.getText().toString().matches("0[12]:\\d\\d"));

            // Away: the countdown stands still, and counts on after the return.
            screen.pause().stop();
            // Blanking the countdown shows whether any tick ran during the five idle seconds away.
            countdown.setText("");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            assertEquals("", countdown.getText().toString());
            screen.restart().start().resume();
            // The countdown text is back right after resume, without idling the looper.
            assertTrue(countdown.getText().toString().matches("0[12]:\\d\\d"));

            // Back: no countdown is left to start the visit.
            join.onBackPressed();
            // Back must clear countDownTimer, so that nothing later starts the visit.
            assertNull(field(join, "countDownTimer"));
        } finally {
            broker.stop();
        }
    }

    /** The visit's start request, cancelled by leaving while it was sent, is sent again on return. */
    @Test
    public void leavingWhileTheVisitStartIsSentSendsItAgainOnReturn() throws Exception {
        BrokerServer broker = Drive.broker(data -> data.getAsJsonObject("speedTest").getAsJsonObject("latency").addProperty("goodBelowMs", 0));
        try {
            ActivityController<JoinSessionActivity> screen = slowNetworkJoinScreen(broker, 0);
            List<Runnable> waiting = new ArrayList<>();
            // The AsyncTask executor is swapped for a list, so the start request is only queued
            // and does not run until the screen has left and come back.
            ShadowPausedAsyncTask.overrideExecutor(waiting::add);
            joinAnyway();
            assertEquals(1, waiting.size());   // the visit can be joined now: its start request

            screen.pause().stop();
            screen.restart().start().resume();
            // Running a copy lets a task that queues another add it to waiting without disturbing
            // the loop.
            new ArrayList<>(waiting).forEach(Runnable::run);
            // The posted results are then handled on the main looper.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(1, broker.sessions().size());   // api/Session, then the video screen
        } finally {
            broker.stop();
        }
    }

    /** With camera and microphone allowed, the join screen of the dashboard's row once its network test has failed. */
    private static ActivityController<JoinSessionActivity> slowNetworkJoinScreen(BrokerServer broker, int row) {
        // Camera and microphone are granted first; without them the join screen shows the
        // permission screen instead, as the last test shows.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        MainActivity main = dashboard(broker, "visitor1@example.com", "visit-one");
        // Tapping the row only records the intent for the join screen, so the screen is built from
        // that intent by hand.
        shadowOf((ListView) main.findViewById(R.id.joinSessionListView)).performItemClick(row);
        ActivityController<JoinSessionActivity> screen = Robolectric.buildActivity(JoinSessionActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        // The join screen runs its network test against the broker, and await waits, up to its
        // limit of 60, for the slow-network dialog.
        await("the slow-network dialog", 60, () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return screen;
    }

    /** Join anyway, on the slow-network dialog. */
    private static void joinAnyway() {
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs what the click posted, so callers see its effects at once.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void accessAllowedOnTheJoinScreenRestartsTheJoinAndASlowNetworkIsWarnedOf() throws Exception {
        BrokerServer broker = Drive.broker(data -> data.getAsJsonObject("speedTest").getAsJsonObject("latency").addProperty("goodBelowMs", 0));
        try {
            MainActivity main = dashboard(broker, "visitor1@example.com", "visit-one");
            // Row 0 of the join list, with no permissions granted in this test.
            shadowOf((ListView) main.findViewById(R.id.joinSessionListView)).performItemClick(0);
            Intent joinIntent = shadowOf(main).getNextStartedActivity();
            JoinSessionActivity join = Robolectric.buildActivity(JoinSessionActivity.class, joinIntent).setup().get();

            // Camera and microphone are not allowed yet: the permission screen.
            PermissionFragment permissions = (PermissionFragment) join.getSupportFragmentManager().findFragmentById(R.id.content_frame);
            TextView camera = permissions.getView().findViewById(R.id.cameraPermissionTextView);
            TextView microphone = permissions.getView().findViewById(R.id.microphonePermissionTextView);
            // allow grants the permission behind each row, and each row must then read as
            // authorized.
            allow(join, camera);
            allow(join, microphone);
            assertEquals(join.getString(R.string.Permission_Authorized), camera.getText().toString());
            assertEquals(join.getString(R.string.Permission_Authorized), microphone.getText().toString());
            permissions.getView().findViewById(R.id.doneButton).performClick();

            // The join screen starts again for the same visit.
            assertTrue(join.isFinishing());
            Intent again = shadowOf(join).getNextStartedActivity();
            assertEquals(JoinSessionActivity.class.getName(), again.getComponent().getClassName());
            assertEquals(joinIntent.getStringExtra("upcomingVideoSession"), again.getStringExtra("upcomingVideoSession"));
            JoinSessionActivity rejoin = Robolectric.buildActivity(JoinSessionActivity.class, again).setup().get();

            // Its network test fails: the slow-network dialog, and Back leaves the visit unjoined.
            await("the slow-network dialog", 60, () -> ShadowAlertDialog.getLatestAlertDialog() != null);
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(rejoin.getString(R.string.Session_WarnSlowNetworkMessage), shadowOf(dialog).getMessage().toString());
            // The negative button leaves without joining: the screen finishes and the broker
            // records no session.
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(rejoin.isFinishing());
            assertEquals(0, broker.sessions().size());
        } finally {
            broker.stop();
        }
    }

}
