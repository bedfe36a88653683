/*
 * Shows a stop message on its own screen with a back button. show puts the message text into the
 * launching intent under MESSAGE, and onCreate reads it back into the error text view; the button
 * finishes the activity.
 */
package com.dormevio.android.corrlinksvideo.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.dormevio.android.corrlinksvideo.R;
import com.dormevio.android.corrlinksvideo.client.StopInformation;

@SuppressWarnings("ResultOfMethodCallIgnored")
public class DisplayStopInformationActivity extends AppCompatActivity {

    public static final String MESSAGE = "message";

    public static void show(Activity host, StopInformation stopInformation) {
        Intent intent = new Intent(host, DisplayStopInformationActivity.class);
        intent.putExtra(MESSAGE, stopInformation.message);
        host.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_display_stop_information);

        TextView messageTextView = findViewById(R.id.error_message);
        // If the extra is missing, getStringExtra returns null and the text view shows nothing.
        messageTextView.setText(getIntent().getStringExtra(MESSAGE));

        Button cancelButton = findViewById(R.id.back_from_stop_information);
        cancelButton.setOnClickListener(view -> finish());
    }
}
