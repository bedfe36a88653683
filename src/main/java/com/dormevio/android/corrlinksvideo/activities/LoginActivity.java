/*
 * Drives the sign-in screen. It fills the form from saved preferences, may submit at once on
 * start-up, checks the entered address and password, and posts them as JSON to the api/Login
 * endpoint on a background AsyncTask. PerformLogin is the single entry point for the keyboard
 * action, the button and the start-up attempt: it builds a LoginRequest, may switch the
 * application mode from a suffix on the address, saves or clears remembered credentials, and
 * starts UserLoginTask. The authTask field is shared state that blocks a second submission until
 * onPostExecute or onCancelled clears it. The response then opens the upgrade screen, shows an
 * alert, or hands a JSON-serialised LoginViewLoginData to MainActivity and finishes this activity.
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
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import com.dormevio.android.corrlinksvideo.R;
import com.dormevio.android.corrlinksvideo.client.JsonService;
import com.dormevio.android.corrlinksvideo.client.LoginCredentials;
import com.dormevio.android.corrlinksvideo.client.LoginRequest;
import com.dormevio.android.corrlinksvideo.client.LoginResult;
import com.dormevio.android.corrlinksvideo.client.LoginViewLoginData;
import com.dormevio.android.corrlinksvideo.client.OptionalUpgradeInformation;
import com.dormevio.android.corrlinksvideo.client.StopInformation;
import com.dormevio.android.corrlinksvideo.client.UtilityService;
import com.dormevio.android.corrlinksvideo.common.ApplicationMode;
import com.dormevio.android.corrlinksvideo.common.ApplicationSharedPreferences;
import com.dormevio.android.corrlinksvideo.common.CustomAlertBoxFragment;
import com.dormevio.android.corrlinksvideo.common.VersionService;
import com.dormevio.android.corrlinksvideo.fragments.AboutFragment;

import java.util.Date;
import java.util.logging.Logger;

/**
 * A login screen that offers login via email/password.
 */
public class LoginActivity extends AppCompatActivity {

    private static final Logger logger = Logger.getLogger(LoginActivity.class.getName());
    private static final String TAG = LoginActivity.class.getName();

    // UI references.
    private EditText emailAddressEditText;
    private EditText passwordEditText;
    private View loginStatusView;
    private TextView loginStatusMessageTextView;
    private SwitchCompat rememberLoginSwitch;
    private View loginFormView;
    /**
     * Holds the running login task; while it is non-null a request is in flight and PerformLogin
     * returns early. onPostExecute and onCancelled set it back to null.
     */
    private UserLoginTask authTask = null;
    private UtilityService utilityService;
    private ApplicationSharedPreferences applicationSharedPreferences;
    /**
     * Set by PerformLogin from the address with any mode suffix removed, and copied into the data
     * handed to MainActivity on success.
     */
    private LoginCredentials loginCredentials;
    /**
     * Read only to prefill the address field when the preferences hold no remembered credentials.
     */
    String lastEmailAddress;
    /**
     * Set from a mandatory upgrade response just before showUpgrade reads it, so showUpgrade
     * relies on it being non-null.
     */
    private OptionalUpgradeInformation upgradeInformation;
    private MenuItem aboutMenuItem;
    /**
     * Marks that the start-up login attempt has been made.
     */
    private Boolean triedAutoLogin = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The utility service and preferences are created before fillRememberedCredentials and
        // PerformLogin run, because both read them.
        utilityService = UtilityService.getInstance(this);
        applicationSharedPreferences = new ApplicationSharedPreferences(this);
        setContentView(R.layout.login);
        setTitle(R.string.login);
        setSupportActionBar(findViewById(R.id.my_toolbar));


        // Set up the login form.
        emailAddressEditText = findViewById(R.id.emailAddressEditText);

        passwordEditText = findViewById(R.id.passwordEditText);
        rememberLoginSwitch = findViewById(R.id.rememberMe);
        loginFormView = findViewById(R.id.login_form);
        loginStatusView = findViewById(R.id.login_status);
        loginStatusMessageTextView = findViewById(R.id.login_status_message);

        // The keyboard action with the login id, or an IME_NULL event such as the Enter key,
        // submits the form. Returning true consumes the event.
        passwordEditText.setOnEditorActionListener((textView, id, keyEvent) -> {
            if (id == R.id.login || id == EditorInfo.IME_NULL) {
                PerformLogin();
                return true;
            }
            return false;
        });

        View signInButton = findViewById(R.id.login_button);
        signInButton.setOnClickListener(view -> PerformLogin());
        // Prefilling must run before startAutoLogin, which decides from the switch state and the
        // field contents set here.
        fillRememberedCredentials();
        if (!this.triedAutoLogin) {
            this.startAutoLogin();
            this.triedAutoLogin = true;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.login_menu, menu);
        // Kept so that onOptionsItemSelected can match the About item by identity.
        aboutMenuItem = menu.findItem(R.id.aboutMenuItem);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item == aboutMenuItem) {
            this.about();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Both the email and the password must be stored for them to be shown with the remember switch
     * on. Otherwise the address falls back to lastEmailAddress, the switch is turned off and the
     * password field is left as it was.
     */
    public void fillRememberedCredentials() {
        String emailAddress = applicationSharedPreferences.getLoggedInEmail();
        String password = applicationSharedPreferences.getLoggedInUserPassword();
        if (emailAddress == null || password == null) {
            emailAddressEditText.setText(this.lastEmailAddress);
            rememberLoginSwitch.setChecked(false);
        }
        else {
            emailAddressEditText.setText(emailAddress);
            passwordEditText.setText(password);
            rememberLoginSwitch.setChecked(true);
        }
    }

    /**
     * Submits at once when the remember switch is on, which fillRememberedCredentials does only
     * when both values were stored. Otherwise a field just receives focus.
     */
    public void startAutoLogin() {
        if ((rememberLoginSwitch.isChecked() && emailAddressEditText.getText() != null && passwordEditText.getText() != null)) {
            PerformLogin();
        }
        else if (emailAddressEditText.getText() != null) {
            emailAddressEditText.requestFocus();
        }
        else {
            passwordEditText.requestFocus();
        }
    }

    /**
     * Shows AboutFragment as a dialog tagged "about". Any existing fragment with that tag is
     * removed in the same transaction, so repeated taps leave one dialog, and the back-stack entry
     * lets Back dismiss it.
     */
    public void about() {
        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment prev = fm.findFragmentByTag("about");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        // Create and show the dialog.
        AboutFragment newFragment = new AboutFragment();
        newFragment.show(ft, "about");
    }

    /**
     * Opens the upgrade details screen with the location, version and mandatory flag from
     * upgradeInformation. It then finishes this activity, so Back does not return to the login
     * form.
     */
    public void showUpgrade() {
        Intent intent = new Intent(this, UpgradeCheckDetailsActivity.class);
        intent.putExtras(UpgradeCheckDetailsActivity.getExtras(
                upgradeInformation.updateLocation,
                upgradeInformation.version,
                upgradeInformation.isMandatory));
        startActivity(intent);
        this.finish();
    }

    /**
     * Shows the progress UI and hides the login form.
     */
    private void showProgress(final boolean show) {

        // Both views are made visible before the fade so the one fading in can be seen. The end
        // listener then sets whichever view ends at zero alpha to GONE. With show=true the status
        // view goes to alpha 1 and stays visible, while the form goes to 0 and becomes GONE;
        // show=false reverses this.
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
        loginStatusView.setVisibility(View.VISIBLE);
        loginStatusView.animate()
                .setDuration(shortAnimTime)
                .alpha(show ? 1 : 0)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        loginStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
                    }
                });

        loginFormView.setVisibility(View.VISIBLE);
        loginFormView.animate()
                .setDuration(shortAnimTime)
                .alpha(show ? 0 : 1)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        loginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
                    }
                });
    }

    /**
     * Checks the form and starts the login request. It is called from the keyboard action, the
     * sign-in button and the start-up attempt.
     */
    public void PerformLogin() {
        dismissKeyboard();

        // Only one request runs at a time: a tap while authTask is set is ignored.
        if (authTask != null) {
            return;
        }

        // Reset errors.
        emailAddressEditText.setError(null);
        passwordEditText.setError(null);

        LoginRequest loginRequest = new LoginRequest();


        boolean cancel = false;
        View focusView = null;

        // The client version, the device model and whether the device is off Wi-Fi are sent with
        // every request.
        loginRequest.version = new VersionService(this).getClientVersion().toString();
        loginRequest.machineName = Build.MODEL;
        // The address is trimmed and the password is sent exactly as typed.
        loginRequest.emailAddress = emailAddressEditText.getText().toString().trim();
        loginRequest.password = passwordEditText.getText().toString();
        loginRequest.connectedMobileNetwork = !UtilityService.connectedWifi(this);

        // Check that a password was entered.
        if (TextUtils.isEmpty(loginRequest.password)) {
            passwordEditText.setError(getString(R.string.error_field_required));
            focusView = passwordEditText;
            cancel = true;
        }
        else if (!TextUtils.isEmpty(loginRequest.emailAddress)) {


            // An optional "*mode[*server]" suffix on the e-mail address selects the application mode.
            String[] emailAddressParts = loginRequest.emailAddress.split("\\*");
            ApplicationMode newMode = ApplicationMode.PRODUCTION;
            loginRequest.emailAddress = emailAddressParts[0];
            loginCredentials = new LoginCredentials(loginRequest.emailAddress, loginRequest.password);
            // With no suffix the mode is left unchanged. An unrecognised suffix such as "*abc"
            // still sets PRODUCTION, the starting value of newMode.
            if (emailAddressParts.length > 1) {
                if (emailAddressParts[1].equalsIgnoreCase("dev")) {
                    newMode = ApplicationMode.DEVELOPMENT;

                    if (emailAddressParts.length > 2 && !TextUtils.isEmpty(emailAddressParts[2])) {
                        String forceDevIP = emailAddressParts[2];
                        utilityService.setDevelopmentModeServerName(forceDevIP);
                    }
                }
                else if (emailAddressParts[1].equalsIgnoreCase("test")) {
                    newMode = ApplicationMode.TEST;
                }
                else if (emailAddressParts[1].equalsIgnoreCase("prod")) {
                    newMode = ApplicationMode.PRODUCTION;

                }
                else if (emailAddressParts[1].equalsIgnoreCase("dc")) {
                    newMode = ApplicationMode.DCTEST;

                }
                utilityService.setApplicationMode(newMode);
            }
        }
        else {
            emailAddressEditText.setError(getString(R.string.error_field_required));
            focusView = emailAddressEditText;
            cancel = true;
        }

        if (cancel) {
            // There was an error; don't attempt login and focus the first
            // form field with an error.
            focusView.requestFocus();
        }
        else {
            // Show a progress spinner, and kick off a background task to
            // perform the user login attempt.
            loginStatusMessageTextView.setText(R.string.login_progress_logging_in);
            showProgress(true);

            // Preferences are written before the request is sent, so the remember choice is stored
            // whether or not the login succeeds.
            if (rememberLoginSwitch.isChecked()) {
                applicationSharedPreferences.saveLoggedInEmail(loginRequest.emailAddress);
                applicationSharedPreferences.saveLoggedInUserPassword(loginRequest.password);
            }
            else {
                applicationSharedPreferences.removeSavedCredentials();
            }

            // A new task is created for each attempt because an AsyncTask instance can be executed
            // only once.
            authTask = new UserLoginTask();
            authTask.execute(loginRequest);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Leaving the screen cancels a request in flight, with interruption, and restores the
        // form. onCancelled then clears authTask so a later attempt can start.
        if (authTask != null) {
            authTask.cancel(true);
            showProgress(false);
        }
    }

    /**
     * Response returned by the server for a login request.
     */
    protected static class LoginResponse {
        /**
         * Filled from the server JSON. Any of these may be null, and onPostExecute checks them in
         * the order upgrade, stop, then result.
         */
        public OptionalUpgradeInformation optionalUpgradeInformation;
        public LoginResult loginResult;
        public StopInformation stopInformation;
    }

    /**
     * Represents an asynchronous login task used to authenticate
     * the user.
     */
    protected class UserLoginTask extends AsyncTask<LoginRequest, Void, LoginResponse> {
        @Override
        protected LoginResponse doInBackground(LoginRequest... params) {
            // Runs off the UI thread and uses only the first request passed in.
            LoginRequest loginRequest = params[0];
            try {
                String jsonRequest = JsonService.getInstance().toJson(loginRequest);
                Log.i(TAG, "Login " + loginRequest);
                String response = utilityService.getHttpPost("api/Login", jsonRequest);
                return JsonService.getInstance().fromJson(response, LoginResponse.class);
            } catch (Exception e) {
                Log.e(TAG, "Error checking for User login", e);
            }
            // A failure while serialising, posting or parsing ends here. The code builds a
            // response whose stopInformation carries the upgrade_check_failed text, so the UI
            // shows an alert rather than nothing.
            LoginResponse loginResponse = new LoginResponse();
            loginResponse.stopInformation = new StopInformation();
            loginResponse.stopInformation.message = getString(R.string.upgrade_check_failed);
            return loginResponse;
        }

        @Override
        protected void onPostExecute(final LoginResponse loginResponse) {
            // Cleared first so the user can retry after any outcome, and the form is shown again.
            authTask = null;
            showProgress(false);

            if (loginResponse != null) {
                if (loginResponse != null) {
                    // A mandatory upgrade takes precedence over stop information and the login
                    // result. isMandatory is a boxed Boolean, so it is checked for null before
                    // unboxing.
                    if (loginResponse.optionalUpgradeInformation != null &&
                        loginResponse.optionalUpgradeInformation.isMandatory != null &&
                        loginResponse.optionalUpgradeInformation.isMandatory) {
                        upgradeInformation = loginResponse.optionalUpgradeInformation;
                        showUpgrade();
                    }
                    else {
                        // Every outcome other than an upgrade clears the password field, including
                        // success just before the activity finishes.
                        passwordEditText.setText("");
                        emailAddressEditText.requestFocus();
                        if (loginResponse.stopInformation != null) {
                            // Shows the server's stop message, or a generic text when the message
                            // is null.
                            CustomAlertBoxFragment.show(LoginActivity.this, loginResponse.stopInformation.message != null ? loginResponse.stopInformation.message : "Error Occurred.");
                        }
                        else if (loginResponse.loginResult == null) {
                            CustomAlertBoxFragment.show(LoginActivity.this, "Empty login Result. Please Try again!");
                            logger.info("Empty login Result, not sure what to do :(");

                        }
                        else {

                            if (loginResponse.loginResult.applicationConfiguration != null
                                && loginResponse.loginResult.applicationConfiguration.documentation != null) {
                                utilityService.updateFromDocumentationConfiguration(loginResponse.loginResult.applicationConfiguration.documentation);
                            }
                            // In test mode the result's own testModeData is applied before its
                            // fields are copied.
                            if (utilityService.testMode) {
                                loginResponse.loginResult.testModeData();
                            }
                            // Builds the payload for MainActivity. loginDate records the device's
                            // local time when the response arrived.
                            LoginViewLoginData loginData = new LoginViewLoginData();
                            loginData.accountDetails = loginResponse.loginResult.accountDetails;
                            loginData.loginDate = new Date();
                            loginData.loginCredentials = loginCredentials;
                            loginData.sessionInformation = loginResponse.loginResult.sessionInformation;
                            loginData.futureSessionInformation = loginResponse.loginResult.futureSessionInformation;
                            loginData.noFutureSessionInformation = loginResponse.loginResult.noFutureSessionInformation;
                            loginData.noSessionInformation = loginResponse.loginResult.noSessionInformation;
                            loginData.validateLocationCode = loginResponse.loginResult.validateLocationCode;
                            if (loginResponse.loginResult.applicationConfiguration != null
                                && loginResponse.loginResult.applicationConfiguration.documentation != null) {
                                utilityService.updateFromDocumentationConfiguration(loginResponse.loginResult.applicationConfiguration.documentation);
                            }

                            if (loginResponse.loginResult.infoHtml != null) {
                                loginData.infoHTML = loginResponse.loginResult.infoHtml;
                            }
                            //regular login
                            logger.info("Successful Login :D ");
                            Intent intent = new Intent();
                            intent.setClass(LoginActivity.this, MainActivity.class);
                            // MainActivity receives the data as a JSON string under the "data"
                            // extra. finish removes the login screen from the back stack.
                            intent.putExtra("data", JsonService.getInstance().toJson(loginData));

                            startActivity(intent);
                            finish();
                        }
                    }
                }
                else {
                    logger.info("Empty login Result, not sure what to do :(");
                    passwordEditText.requestFocus();
                }
            }
        }

        @Override
        protected void onCancelled() {
            // Without this reset, PerformLogin would refuse every later attempt after a cancelled
            // request.
            authTask = null;
        }
    }

    /**
     * Hides the soft keyboard for whichever view holds focus. HIDE_IMPLICIT_ONLY hides it only if
     * the user did not open it explicitly, and nothing happens when no view has focus.
     */
    protected void dismissKeyboard() {
        InputMethodManager imm;
        View v = this.getCurrentFocus();
        if (v != null) {
            imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
        }

    }
}
