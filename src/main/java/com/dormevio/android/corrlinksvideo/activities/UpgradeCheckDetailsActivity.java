/*
 * Shows that a newer app version is available, with buttons to open the upgrade location or,
 * unless the upgrade is mandatory, go on to login. Callers build the three intent extras with
 * getExtras(). onResume reads the version and mandatory flag, and onUpdateClick reads the
 * location. Three clicks on the message within six seconds take the "later" path even when that
 * button is hidden.
 */
package com.dormevio.android.corrlinksvideo.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.dormevio.android.corrlinksvideo.R;

public class UpgradeCheckDetailsActivity extends AppCompatActivity {
    public static final String UPGRADE_LOCATION =
            "com.dormevio.android.corrlinksvideo.activities.UPGRADE_LOCATION";
    public static final String UPGRADE_VERSION =
            "com.dormevio.android.corrlinksvideo.activities.UPGRADE_VERSION";
    public static final String UPGRADE_MANDATORY =
            "com.dormevio.android.corrlinksvideo.activities.UPGRADE_MANDATORY";
    /**
     * Counts clicks on the version text; a timer started on the first click resets it to zero
     * after six seconds.
     */
    private int countClick = 0;

    private TextView versionTextView;
    private Button laterButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_upgrade_details);

        versionTextView = findViewById(R.id.upgrade_check_detail_message);

        laterButton = findViewById(R.id.upgrade_check_detail_later);

        Button updateButton = findViewById(R.id.upgrade_check_detail_update);

        laterButton.setOnClickListener(view -> onLaterClick());
        updateButton.setOnClickListener(view -> onUpdateClick());

        versionTextView.setOnClickListener(view -> {
            countClick++;

            // Reset the click count six seconds after the first click
            if (countClick == 1) {
                // Example: clicks at 0 s and 2 s, then the reset at 6 s, so a third click at 7 s
                // only counts as 1 and starts a new timer.
                CountDownTimer clickCountTimer = new CountDownTimer(6000,1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                    }

                    @Override
                    public void onFinish() {
                        countClick = 0;
                    }
                };
                clickCountTimer.start();
            }

            if (countClick == 3) {
                // Skip upgrade if clicked 3 times
                onLaterClick();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        String version = getIntent().getStringExtra(UPGRADE_VERSION);
        // A missing mandatory extra defaults to true, which hides the later button.
        boolean isMandatory = getIntent().getBooleanExtra(UPGRADE_MANDATORY, true);

        versionTextView.setText("A newer version (v" + version + ") of the app is available for download");

        if (isMandatory) {
            laterButton.setVisibility(View.GONE);
        }
    }

    /**
     * isMandatory must be non-null because putBoolean takes a primitive and unboxing happens here;
     * upgradeName becomes the version shown in the message.
     */
    public static Bundle getExtras(String upgradeLocation, String upgradeName, Boolean isMandatory) {
        Bundle extras = new Bundle();
        extras.putString(UpgradeCheckDetailsActivity.UPGRADE_LOCATION, upgradeLocation);
        extras.putString(UpgradeCheckDetailsActivity.UPGRADE_VERSION, upgradeName);
        extras.putBoolean(UpgradeCheckDetailsActivity.UPGRADE_MANDATORY, isMandatory);

        return extras;
    }

    private void onLaterClick() {
        // Starts the login screen and finishes this one, so back does not return to the upgrade
        // prompt.
        Intent loginIntent = new Intent(this, LoginActivity.class);
        startActivity(loginIntent);
        finish();
    }

    private void onUpdateClick() {
        // Open the upgrade location in a browser.
        Intent intent = getIntent();
        String upgradeLocation = intent.getStringExtra(UPGRADE_LOCATION);

        // The location extra set by getExtras is opened with ACTION_VIEW, leaving the choice of
        // handler to the system.
        Uri uri = Uri.parse(upgradeLocation);
        Intent showUrlIntent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(showUrlIntent);
        finish();
    }
}
