/*
 * Main dashboard shown after sign-in: it reads the login data passed as JSON in the launching
 * intent and builds four sections from it (run a network test, sessions that can be joined now,
 * future sessions, and a recorded-sessions section that is always hidden). The field loginData is
 * the shared state behind every section. refresh() starts a background UserLoginTask that logs in
 * again with the stored credentials; its onPostExecute replaces loginData, rebuilds the lists
 * through updateListViews() and re-arms the next-session timer, whose expiry calls refresh()
 * again. onStop cancels the running task, the timer and the join rows' countdowns, and onResume
 * restarts them.
 */
package com.dormevio.android.corrlinksvideo.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.dormevio.android.corrlinksvideo.R;
import com.dormevio.android.corrlinksvideo.client.FutureSession;
import com.dormevio.android.corrlinksvideo.client.JsonService;
import com.dormevio.android.corrlinksvideo.client.LoginCredentials;
import com.dormevio.android.corrlinksvideo.client.LoginRequest;
import com.dormevio.android.corrlinksvideo.client.LoginResult;
import com.dormevio.android.corrlinksvideo.client.LoginViewLoginData;
import com.dormevio.android.corrlinksvideo.client.OptionalUpgradeInformation;
import com.dormevio.android.corrlinksvideo.client.StopInformation;
import com.dormevio.android.corrlinksvideo.client.TestState;
import com.dormevio.android.corrlinksvideo.client.UpcomingVideoSession;
import com.dormevio.android.corrlinksvideo.client.UtilityService;
import com.dormevio.android.corrlinksvideo.common.ApplicationSharedPreferences;
import com.dormevio.android.corrlinksvideo.common.CustomAlertBoxFragment;
import com.dormevio.android.corrlinksvideo.common.VersionService;
import com.dormevio.android.corrlinksvideo.displayadapter.FutureSessionDisplayAdapter;
import com.dormevio.android.corrlinksvideo.displayadapter.JoinSessionDisplayAdapter;
import com.dormevio.android.corrlinksvideo.fragments.AboutFragment;
import com.dormevio.android.corrlinksvideo.fragments.FutureSessionFragment;
import com.dormevio.android.corrlinksvideo.fragments.InfoFragment;
import com.dormevio.android.corrlinksvideo.fragments.UpgradeFragment;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;
import java.util.logging.Logger;

public class MainActivity extends AppCompatActivity {

    private final static String TAG = MainActivity.class.getCanonicalName();
    private static final Logger logger = Logger.getLogger(MainActivity.class.getName());

    // Parsed Data from Intent
    private LoginViewLoginData loginData;
    /**
     * Set just before showUpgrade() runs, because that method reads this field and hands it to the
     * upgrade dialog.
     */
    private OptionalUpgradeInformation upgradeInformation;
    private ApplicationSharedPreferences applicationSharedPreferences;
    private LinearLayout joinSessionLinearLayout;
    private LinearLayout futureSessionLinearLayout;
    private LinearLayout recordedSessionLinearLayout;
    private ListView existingItemsListView, futureSessionListView;
    private ListView runTestListView, joinSessionListView;
    private JoinSessionDisplayAdapter joinSessionDisplayAdapter;
    private FutureSession futureSessionToAccept;
    private TextView joinSessionFooterTextView;
    private TextView futureSessionFooterTextView;
    private TextView recordedSessionFooterTextView;
    private TextView runTestFooterTextView;
    private TextView lastRefreshTextView;
    /**
     * Ensures the info HTML dialog appears only once for this activity instance; logout() clears
     * the flag again.
     */
    private boolean showedLoginInfoHTML = false;


    /**
     * Filled in by refresh() and read later by UserLoginTask.onPostExecute, which copies these
     * credentials into the replacement login data.
     */
    private LoginCredentials credentials = null;
    /**
     * Non-null while a login request is in flight; refresh() relies on it to avoid starting a
     * second request, and onPostExecute and onStop set it back to null.
     */
    private UserLoginTask authTask = null;
    private String lastEmailAddress;
    protected UtilityService utilityService;
    private VersionService versionService = null;
    /**
     * Counts down to the next future session and calls refresh() when it finishes; it is created
     * only by startNextSessionRefreshTimer().
     */
    private CountDownTimer nextSessionRefreshTimer;

    // UI references.
    private View formView;
    private View statusView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The view lookups below must run after setContentView, otherwise findViewById finds
        // nothing.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        utilityService = UtilityService.getInstance(this);
        applicationSharedPreferences = new ApplicationSharedPreferences(this);
        versionService = new VersionService(getApplicationContext());
        // Tags crash reports with the email address saved in preferences.
        FirebaseCrashlytics.getInstance().setUserId(applicationSharedPreferences.getLoggedInEmail());
        formView = findViewById(R.id.form_view);
        statusView = findViewById(R.id.status_layout);
        TextView statusMessageView = findViewById(R.id.status_message);

        LinearLayout runTestLinearLayout = findViewById(R.id.runTestLinearLayout);
        joinSessionLinearLayout = findViewById(R.id.joinSessionLinearLayout);
        futureSessionLinearLayout = findViewById(R.id.futureSessionLinearLayout);
        recordedSessionLinearLayout = findViewById(R.id.recordedSessionLinearLayout);

        runTestListView = findViewById(R.id.runTestListView);
        joinSessionListView = findViewById(R.id.joinSessionListView);
        futureSessionListView = findViewById(R.id.futureSessionListView);
        ListView recordedSessionListView = findViewById(R.id.recordedSessionListView);

        runTestFooterTextView = findViewById(R.id.runTestFooterTextView);
        joinSessionFooterTextView = findViewById(R.id.joinSessionFooterTextView);
        futureSessionFooterTextView = findViewById(R.id.futureSessionFooterTextView);
        recordedSessionFooterTextView = findViewById(R.id.recordedSessionFooterTextView);
        lastRefreshTextView = findViewById(R.id.lastRefreshTextView);


        Log.i(TAG, "onCreate: showProgress(true);");
        // The spinner stays up until updateListViews() or the login task hides it again.
        showProgress(true);
        // Initialize values from the login view
        JsonService jsonService = JsonService.getInstance();
        // The "data" extra is the JSON of a LoginViewLoginData; when parsing gives null, the list
        // views are not built here and onResume sends the user back to LoginActivity.
        String json = getIntent().getStringExtra("data");
        loginData = jsonService.fromJson(json, LoginViewLoginData.class);
        if (loginData != null) {
            utilityService.setLoginViewLoginData(loginData);
            if (loginData.loginCredentials != null && loginData.loginCredentials.emailAddress != null) {
                lastEmailAddress = loginData.loginCredentials.emailAddress;
            }
            // Only called when loginData is non-null, because updateListViews() and the methods it
            // calls dereference loginData without checking it.
            updateListViews();
        }
        // Runs after loginData has been parsed, since the dialog content comes from
        // loginData.infoHTML.
        showInfo();
        dismissKeyboard();
    }


    @Override
    public void onResume() {
        super.onResume();
        dismissKeyboard();
        // When there is no login data this finishes the activity and opens LoginActivity; the
        // calls after it still run on the finishing activity.
        loginIfNecessary();
        // Re-arms the timer that onStop cancelled, measured from the stored login time rather than
        // from now.
        startNextSessionRefreshTimer();
        if (joinSessionDisplayAdapter != null) joinSessionDisplayAdapter.notifyDataSetChanged();
        // Every resume also starts a fresh login so the session lists are up to date.
        refresh();
    }


    /**
     * Fetches new session data by logging in again with the stored credentials; without
     * credentials it only hides the progress spinner again.
     */
    public void refresh() {
        dismissKeyboard();

        Log.i(TAG, "refresh: Show Progress");
        showProgress(true);
        credentials = loginData != null ? loginData.loginCredentials : null;
        if (credentials != null) {
            // A request is already running; its onPostExecute will hide the spinner and apply the
            // result, so returning with the spinner still shown is intended.
            if (authTask != null) {
                return;
            }

            LoginRequest loginRequest = new LoginRequest();
            loginRequest.version = versionService.getClientVersion().toString();
            loginRequest.machineName = Build.MODEL;
            loginRequest.emailAddress = loginData.loginCredentials.emailAddress;
            loginRequest.password = loginData.loginCredentials.password;
            loginRequest.optionalAccountDetails = loginData.accountDetails;
            // The server is told whether the device is on a mobile network, which is taken to be
            // the case whenever it is not on Wi-Fi.
            loginRequest.connectedMobileNetwork = !UtilityService.connectedWifi(this);

            showProgress(true);
            authTask = new UserLoginTask();
            authTask.execute(loginRequest);
            return;   // onPostExecute hides the progress
        }
        showProgress(false);
    }

    /**
     * Rebuilds every section from the current loginData, stamps the refresh time, and attaches the
     * click handlers; loginData must be non-null before this is called.
     */
    public void updateListViews() {
        // The stamp uses the device clock, for example "Last Refreshed at: 2024-01-05 14:03:09" in
        // the yyyy-MM-dd HH:mm:ss pattern.
        lastRefreshTextView.setText("Last Refreshed at: " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        // Section visibility and footer text are decided first, so the lists below only need to
        // fill in their rows.
        listViewExists();
        listViewFooter();

        // The run-test list always holds exactly one row, which uses the section header string as
        // its label.
        String[] options = new String[]{getResources().getString(R.string.Dashboard_RunTestSectionHeader)};
        ArrayAdapter<String> runTestAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, options);
        runTestListView.setAdapter(runTestAdapter);
        setDynamicHeight(runTestListView);

        // The replaced adapter's row timers stop with it. The join list also needs loginDate
        // because the adapter is given it.
        if (joinSessionDisplayAdapter != null) joinSessionDisplayAdapter.stopCountdowns();
        if (loginData.sessionInformation != null && loginData.sessionInformation.upcomingVideoSessions != null && loginData.loginDate != null) {
            joinSessionDisplayAdapter = new JoinSessionDisplayAdapter(this, R.layout.join_session_display, loginData.sessionInformation.upcomingVideoSessions, loginData.loginDate, dynamicHeightHandler);
            joinSessionListView.setAdapter(joinSessionDisplayAdapter);
            joinSessionListView.setVisibility(View.VISIBLE);
            setDynamicHeight(joinSessionListView);
        } else {
            joinSessionListView.setVisibility(View.GONE);
            joinSessionListView.setAdapter(null);
        }

        // The future list is shown whenever a list object is present, even an empty one;
        // listViewExists() separately decides whether the whole section is visible.
        if (loginData.futureSessionInformation != null && loginData.futureSessionInformation.futureSessions != null) {
            FutureSessionDisplayAdapter futureSessionDisplayAdapter = new FutureSessionDisplayAdapter(this, R.layout.future_session_display, loginData.futureSessionInformation.futureSessions);
            futureSessionListView.setAdapter(futureSessionDisplayAdapter);
            futureSessionListView.setVisibility(View.VISIBLE);
            setDynamicHeight(futureSessionListView);
        } else {
            futureSessionListView.setAdapter(null);
            futureSessionListView.setVisibility(View.GONE);
        }
        // Hides the spinner that refresh() or onCreate showed, now that the lists are populated.
        showProgress(false);

        // Any row in this list starts a test, since the list only ever holds one row.
        runTestListView.setOnItemClickListener((adapter, v, position, row) -> startTest());

        // The login data and the selected session are both passed to JoinSessionActivity as JSON
        // strings in the intent extras.
        joinSessionListView.setOnItemClickListener((adapter, v, position, row) -> {
            UpcomingVideoSession selectedItem = (UpcomingVideoSession) adapter.getItemAtPosition(position);

            if (selectedItem != null) {
                Intent newActivity = new Intent(getApplicationContext(), JoinSessionActivity.class);
                newActivity.putExtra("loginData", JsonService.getInstance().toJson(loginData));
                newActivity.putExtra("upcomingVideoSession", JsonService.getInstance().toJson(selectedItem));
                startActivity(newActivity);
            }
        });

        // Opens the detail dialog for a future session; the dismiss handler lets the dialog ask
        // this activity to refresh.
        futureSessionListView.setOnItemClickListener((adapter, v, position, row) -> {
            FutureSession selectedItem = (FutureSession) adapter.getItemAtPosition(position);
            FragmentManager fm = getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            // Removing an earlier dialog with the same tag in the same transaction prevents two
            // copies being stacked.
            Fragment prev = fm.findFragmentByTag("futureSession");
            if (prev != null) {
                ft.remove(prev);
            }
            ft.addToBackStack(null);
            FutureSessionFragment dialogFragment = new FutureSessionFragment();
            dialogFragment.initialize(new DialogFragmentDismissHandler(), selectedItem, loginData.accountDetails);
            dialogFragment.show(ft, "futureSession");
        });
    }

    /**
     * Sets a list's height to the sum of its rows' measured heights plus the dividers, so it shows
     * all rows at full height instead of scrolling inside itself. A list without an adapter is
     * left alone.
     */
    public static void setDynamicHeight(ListView listView) {
        ListAdapter adapter = listView.getAdapter();
        if (adapter == null) {
            return;
        }
        // The width is sent with UNSPECIFIED mode, so each row is measured at its own preferred
        // size.
        int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);
        int totalHeight = 0;
        // Each row is created with a null convertView only for measuring; the views are not kept.
        for (int i = 0; i < adapter.getCount(); i++) {
            View view = adapter.getView(i, null, listView);
            view.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
            totalHeight += view.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // There is one divider between each pair of rows: for example, 3 rows of 100 px with a 2
        // px divider give 300 + 2 × 2 = 304 px.
        params.height = totalHeight + (listView.getDividerHeight() * (adapter.getCount() - 1));
        listView.setLayoutParams(params);
        listView.requestLayout();
    }

    /**
     * A section is shown when the server sent a non-empty reason why there are no sessions (shown
     * in the footer) or when there is at least one session; otherwise it is hidden.
     */
    public void listViewExists() {
        if (loginData.noSessionInformation != null && loginData.noSessionInformation.reason != null && !loginData.noSessionInformation.reason.isEmpty()) {
            joinSessionLinearLayout.setVisibility(View.VISIBLE);
        } else if (loginData.sessionInformation != null && loginData.sessionInformation.upcomingVideoSessions != null && loginData.sessionInformation.upcomingVideoSessions.size() > 0) {
            joinSessionLinearLayout.setVisibility(View.VISIBLE);
        } else {
            joinSessionLinearLayout.setVisibility(View.GONE);
        }

        if (loginData.noFutureSessionInformation != null && loginData.noFutureSessionInformation.reason != null && !loginData.noFutureSessionInformation.reason.isEmpty()) {
            futureSessionLinearLayout.setVisibility(View.VISIBLE);
        } else if (loginData.futureSessionInformation != null && loginData.futureSessionInformation.futureSessions != null && loginData.futureSessionInformation.futureSessions.size() > 0) {
            futureSessionLinearLayout.setVisibility(View.VISIBLE);
        } else {
            futureSessionLinearLayout.setVisibility(View.GONE);
        }

        // The recorded-sessions section is hidden every time, whatever the data holds.
        recordedSessionLinearLayout.setVisibility(View.GONE);
    }

    /**
     * Sets the footer text under each section; the join and future footers are made visible first
     * because an earlier call may have hidden them.
     */
    public void listViewFooter() {
        // The device name is inserted into the description string as the manufacturer in upper
        // case, then " - ", then the model.
        runTestFooterTextView.setText(getResources().getString(R.string.Dashboard_TestDescriptionMessage, Build.MANUFACTURER.toUpperCase() + ' ' + '-' + ' ' + Build.MODEL));

        joinSessionFooterTextView.setVisibility(View.VISIBLE);
        futureSessionFooterTextView.setVisibility(View.VISIBLE);
        if (loginData.noSessionInformation != null && loginData.noSessionInformation.reason != null && !loginData.noSessionInformation.reason.isEmpty()) {
            joinSessionFooterTextView.setText(loginData.noSessionInformation.reason);
        } else if (loginData.sessionInformation != null && loginData.sessionInformation.upcomingVideoSessions != null && loginData.sessionInformation.upcomingVideoSessions.size() > 1) {
            joinSessionFooterTextView.setText(getResources().getString(R.string.Dashboard_MultipleSessionsMessage));
        } else {
            joinSessionFooterTextView.setVisibility(View.GONE);
        }

        // A "no sessions" reason takes precedence over the disclaimer; if neither is a non-empty
        // string the footer is hidden.
        if (loginData.noFutureSessionInformation != null && loginData.noFutureSessionInformation.reason != null && !loginData.noFutureSessionInformation.reason.isEmpty()) {
            futureSessionFooterTextView.setText(loginData.noFutureSessionInformation.reason);
        } else if (loginData.futureSessionInformation != null && loginData.futureSessionInformation.disclaimerMessage != null && !loginData.futureSessionInformation.disclaimerMessage.isEmpty()) {
            futureSessionFooterTextView.setText(loginData.futureSessionInformation.disclaimerMessage);
        } else {
            futureSessionFooterTextView.setVisibility(View.GONE);
        }
        recordedSessionFooterTextView.setVisibility(View.GONE);
    }

    /**
     * Without login data this screen has nothing to show, so it is replaced by LoginActivity.
     */
    public void loginIfNecessary() {
        if (loginData == null) {
            Intent loginActivityIntent = new Intent();
            loginActivityIntent.setClass(this, LoginActivity.class);
            this.startActivity(loginActivityIntent);
            this.finish();
        }
    }

    /**
     * Clears the field as well as cancelling, so a later start does not cancel an already-stopped
     * timer.
     */
    public void stopNextSessionRefreshTimer() {
        if (nextSessionRefreshTimer != null) {
            nextSessionRefreshTimer.cancel();
            nextSessionRefreshTimer = null;
        }
    }

    /**
     * Any previous timer is cancelled first so that two countdowns never call refresh() at the
     * same moment.
     */
    public void startNextSessionRefreshTimer() {
        if (nextSessionRefreshTimer != null) {
            nextSessionRefreshTimer.cancel();
        }
        // Nothing is armed unless the login time is known and the server reported a positive
        // number of seconds until the next session.
        if (loginData != null && loginData.loginDate != null && loginData.futureSessionInformation != null && loginData.futureSessionInformation.nextSessionInSecs != null && loginData.futureSessionInformation.nextSessionInSecs > 0) {
            Date loginDate = loginData.loginDate;
            Integer secondsUntilNextSession = loginData.futureSessionInformation.nextSessionInSecs;
            Date now = new Date();
            // The seconds the server reported until the next session, less the milliseconds since
            // the login. For example, logging in 30 s ago with nextSessionInSecs = 90 gives
            // 90,000 - 30,000 = 60,000 ms.
            Long delta = loginDate.getTime() - now.getTime();
            delta += (secondsUntilNextSession * 1000L);

            // The next session has already started, so the data is refreshed at once; the new
            // login date it produces makes the next delta positive again.
            if (delta <= 0) {
                // we have passed !!!
                refresh();
            } else {
                // The tick interval is 1 s but ticks do nothing; only onFinish matters, which
                // triggers a login that re-arms this timer through onPostExecute.
                nextSessionRefreshTimer = new CountDownTimer(delta, 1000) {
                    public void onTick(long millisUntilFinished) {
                    }

                    public void onFinish() {
                        refresh();
                    }
                };
                nextSessionRefreshTimer.start();
            }
        }
    }

    private void showInfo() {
        // show info html once until the user logs out
        if (!showedLoginInfoHTML && loginData != null && loginData.infoHTML != null &&  !loginData.infoHTML.isEmpty()) {
            // The flag is set before the dialog is built, so later calls from onCreate cannot show
            // it twice.
            showedLoginInfoHTML = true;
            FragmentManager fm = getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            Fragment prev = fm.findFragmentByTag("info");
            if (prev != null) {
                ft.remove(prev);
            }
            ft.addToBackStack(null);
            InfoFragment dialogFragment = new InfoFragment();
            dialogFragment.initialize(loginData.infoHTML);
            dialogFragment.show(ft, "info");
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    /**
     * Returning true marks the item as handled; unknown ids go to the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        if (id == R.id.aboutMenuItem) {
            about();
            return true;
        } else if (id == R.id.refreshMenuItem) {
            refresh();
            return true;
        } else if (id == R.id.logoutMenuItem) {
            logout();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds the state for a network test and hands it to TestNetworkActivity.
     */
    protected void startTest() {
        TestState testState = new TestState();
        // Each test run gets a new random token.
        testState.testToken = UUID.randomUUID().toString();
        testState.accountDetails = loginData.accountDetails;
        testState.validateLocationCode = loginData.validateLocationCode;
        TestNetworkActivity.start(this, testState);
    }

    /**
     * Clears the flag and the saved credentials before returning to the login screen; finish()
     * removes this dashboard from the back stack.
     */
    public void logout() {
        showedLoginInfoHTML = false;
        applicationSharedPreferences.removeSavedCredentials();
        Intent loginIntent = new Intent(this, LoginActivity.class);
        startActivity(loginIntent);
        finish();
    }

    public void about() {
        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment prev = fm.findFragmentByTag("about");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        AboutFragment dialogFragment = new AboutFragment();
        dialogFragment.show(ft, "about");

    }

    /**
     * Cross-fades the status spinner and the form: both are made visible so the fade can be seen,
     * and each animation's end listener then hides the view that faded out.
     */
    public void showProgress(final boolean show) {

        // Fade the progress spinner and the form in or out.
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        // The view must be visible for the alpha animation to appear; the listener below sets its
        // final state.
        statusView.setVisibility(View.VISIBLE);
        statusView.animate().setDuration(shortAnimTime).alpha(
                show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // show is final, so the listener still uses the value passed to this call even if
                // showProgress is called again before the animation ends.
                statusView.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });

        formView.setVisibility(View.VISIBLE);
        formView.animate().setDuration(shortAnimTime).alpha(
                show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                formView.setVisibility(show ? View.GONE : View.VISIBLE);
            }
        });
    }

    @Override
    protected void onStop() {
        super.onStop();
        // cancel(true) interrupts the background request; clearing the field lets the next
        // refresh() start a new one.
        if (authTask != null) {
            authTask.cancel(true);
            authTask = null;
        }
        // onResume arms it again, and starts the join rows' timers again.
        stopNextSessionRefreshTimer();
        if (joinSessionDisplayAdapter != null) joinSessionDisplayAdapter.stopCountdowns();
    }


    /**
     * Shows the mandatory-upgrade dialog; upgradeInformation must already be set from the login
     * response.
     */
    public void showUpgrade() {
        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment prev = fm.findFragmentByTag("upgrade");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        UpgradeFragment dialogFragment = new UpgradeFragment();
        dialogFragment.upgradeInformation = this.upgradeInformation;
        dialogFragment.show(ft, "upgrade");
    }

    /**
     * Logs in again with the saved credentials to refresh the session data.
     */
    protected class UserLoginTask extends AsyncTask<LoginRequest, Void, LoginResponse> {
        /**
         * Runs on a background thread; any failure is turned into a response with stopInformation,
         * so onPostExecute reports it as an error instead of crashing.
         */
        @Override
        protected LoginResponse doInBackground(LoginRequest... params) {
            LoginRequest loginRequest = params[0];
            LoginResponse loginResponse = null;

            try {
                String json = JsonService.getInstance().toJson(loginRequest);
                String url = "api/Login";
                // The URL is relative, so UtilityService must supply the server base.
                String response = UtilityService.getInstance().getHttpPost(url, json);

                return JsonService.getInstance().fromJson(response, LoginResponse.class);

            } catch (Exception e) {
                Log.e(TAG, "Error checking for user login", e);
                // The fallback response has only stopInformation set, so onPostExecute shows an
                // alert and returns before it reaches loginResult.
                loginResponse = new LoginResponse();
                loginResponse.stopInformation = new StopInformation();
                loginResponse.stopInformation.message = getString(R.string.upgrade_check_failed);
            }
            return loginResponse;
        }

        /**
         * Runs on the UI thread. The response is handled in order of precedence: a mandatory
         * upgrade first, then a stop message, and only then the login result.
         */
        @Override
        protected void onPostExecute(LoginResponse loginResponse) {
            // Cleared first so that a refresh() triggered from here, or later, can start a new
            // request.
            authTask = null;
            showProgress(false);

            // The server reply parsed to null; the old data stays on screen.
            if (loginResponse == null) {
                return;
            }

            // Only a mandatory upgrade stops processing here; an optional upgrade is ignored and
            // the login result is still applied.
            if (loginResponse.optionalUpgradeInformation != null
                    && loginResponse.optionalUpgradeInformation.isMandatory != null
                    && loginResponse.optionalUpgradeInformation.isMandatory == true) {
                upgradeInformation = loginResponse.optionalUpgradeInformation;
                showUpgrade();
                return;
            }

            // A stop message is shown as an alert, with a generic text when the message is null,
            // and the current lists are kept.
            if (loginResponse.stopInformation != null) {
                String message = loginResponse.stopInformation.message != null ? loginResponse.stopInformation.message : "Error Occurred.";
                CustomAlertBoxFragment.show(MainActivity.this, message);
                return;
            }

            // When neither an upgrade nor a stop message is present, the response must carry a
            // login result.
            if (loginResponse.loginResult == null) {
                throw new AssertionError();
            }

            // In test mode the result's data is replaced through testModeData() before it is
            // copied below.
            if (utilityService.testMode) {
                // Test Replace With Data
                loginResponse.loginResult.testModeData();
            }

            // A new object is built instead of changing the old one; only the fields listed here
            // are carried over from the result.
            LoginViewLoginData loginData = new LoginViewLoginData();
            loginData.accountDetails = loginResponse.loginResult.accountDetails;
            // This time is the base from which startNextSessionRefreshTimer() measures the
            // server's nextSessionInSecs, and the join adapter is given it as well.
            loginData.loginDate = new Date();
            // Reuses the credentials that refresh() stored, so the next refresh logs in the same
            // way.
            loginData.loginCredentials = credentials;
            loginData.sessionInformation = loginResponse.loginResult.sessionInformation;
            loginData.futureSessionInformation = loginResponse.loginResult.futureSessionInformation;
            loginData.noFutureSessionInformation = loginResponse.loginResult.noFutureSessionInformation;
            loginData.noSessionInformation = loginResponse.loginResult.noSessionInformation;
            loginData.validateLocationCode = loginResponse.loginResult.validateLocationCode;

            if (loginResponse.loginResult.infoHtml != null) {
                loginData.infoHTML = loginResponse.loginResult.infoHtml;
            }

            logger.info("Successful Login :D ");
            // The outer field is assigned here because the local variable above has the same name.
            MainActivity.this.loginData = loginData;
            MainActivity.this.lastEmailAddress = credentials.emailAddress;

            // The lists must be rebuilt before the timer is re-armed, because both read the new
            // loginData.
            updateListViews();
            startNextSessionRefreshTimer();
        }
    }

    /**
     * Shape of the JSON reply from api/Login; onPostExecute treats upgrade, stop and result
     * information as alternatives in that order.
     */
    protected static class LoginResponse {
        public LoginResult loginResult;
        public OptionalUpgradeInformation optionalUpgradeInformation;
        public StopInformation stopInformation;
    }

    /**
     * Hides the soft keyboard only when some view has focus, since the window token comes from
     * that view.
     */
    protected void dismissKeyboard() {
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            // HIDE_IMPLICIT_ONLY hides the keyboard only if it was not explicitly opened by the
            // user.
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
        }
    }

    /**
     * Passed to FutureSessionFragment; the fragment sends a Message whose obj is a string
     * describing the outcome.
     */
    private class DialogFragmentDismissHandler extends Handler {
        @Override
        public void handleMessage(Message message) {

            super.handleMessage(message);
            // Messages without an obj are ignored.
            if (message != null && message.obj != null) {
                String msg = message.obj.toString();
                // "refresh" reloads the data; any other string is treated as a failure and shown
                // as a generic error alert.
                if (msg.equals("refresh")) {
                    refresh();
                } else {
                    CustomAlertBoxFragment.show(MainActivity.this, "An error has occurred. Please refresh and try again.");
                }

            }
        }
    }


    /**
     * Given to JoinSessionDisplayAdapter so that its rows can ask for the join list's height to be
     * measured again on the main thread.
     */
    final Handler dynamicHeightHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Only what == 0 has a meaning, namely re-measuring the join list; all other values
            // are ignored.
            switch (msg.what) {
                case 0:
                    setDynamicHeight(joinSessionListView);
                    break;
            }
        }
    };


}
