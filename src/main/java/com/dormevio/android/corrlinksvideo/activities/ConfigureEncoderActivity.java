/*
 * onCreate binds the three fields and two buttons, then fills the fields from the stored values
 * through showSettings. Save parses each field and marks any field that is not an integer with an
 * error; it writes only when no field failed. Reset calls the preference reset methods and reloads
 * the fields, so the screen shows what is now stored.
 */
package com.dormevio.android.corrlinksvideo.activities;

import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.dormevio.android.corrlinksvideo.R;
import com.dormevio.android.corrlinksvideo.common.ApplicationSharedPreferences;

/**
 * Shows and edits the video encoder min Q, max Q and bit rate. The values are stored in the shared
 * preferences, which the next video session reads when it builds its VideoEncoderConfiguration.
 */
public class ConfigureEncoderActivity extends AppCompatActivity {

    private ApplicationSharedPreferences applicationSharedPreferences;
    private EditText minQEditText;
    private EditText maxQEditText;
    private EditText bitRateEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_configure_encoder);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle(R.string.ConfigureEncoder_Title);

        applicationSharedPreferences = new ApplicationSharedPreferences(this);
        minQEditText = findViewById(R.id.minQEditText);
        maxQEditText = findViewById(R.id.maxQEditText);
        bitRateEditText = findViewById(R.id.bitRateEditText);
        Button saveButton = findViewById(R.id.saveButton);
        Button resetButton = findViewById(R.id.resetButton);

        showSettings();

        saveButton.setOnClickListener(view -> onSaveClick());
        resetButton.setOnClickListener(view -> onResetClick());
    }

    private void showSettings() {
        minQEditText.setText(String.valueOf(applicationSharedPreferences.getVideoEncoderMinQ()));
        maxQEditText.setText(String.valueOf(applicationSharedPreferences.getVideoEncoderMaxQ()));
        bitRateEditText.setText(String.valueOf(applicationSharedPreferences.getVideoEncoderBitRate()));
    }

    /**
     * Nothing is stored unless all three fields hold a whole number; saving closes the screen.
     */
    private void onSaveClick() {
        // All three fields are parsed before the null check, so every invalid field gets its error
        // marker at once, not just the first one.
        Integer minQ = readNumber(minQEditText);
        Integer maxQ = readNumber(maxQEditText);
        Integer bitRate = readNumber(bitRateEditText);
        if (minQ == null || maxQ == null || bitRate == null) {
            return;
        }
        applicationSharedPreferences.setVideoEncoderMinQ(minQ);
        applicationSharedPreferences.setVideoEncoderMaxQ(maxQ);
        applicationSharedPreferences.setVideoEncoderBitRate(bitRate);
        finish();
    }

    private void onResetClick() {
        // The three reset calls change only the stored preferences; the fields still hold the old
        // text until showSettings runs below.
        applicationSharedPreferences.reSetVideoEncoderMinQ();
        applicationSharedPreferences.reSetVideoEncoderMaxQ();
        applicationSharedPreferences.reSetVideoEncoderBitRate();
        // Reloading from preferences replaces any text typed but not saved with the values the
        // reset methods left.
        showSettings();
    }

    private Integer readNumber(EditText editText) {
        try {
            // Empty text and values outside the int range, such as 3000000000, also throw
            // NumberFormatException and are rejected. A negative number such as -5 parses and is
            // accepted.
            return Integer.parseInt(editText.getText().toString());
        } catch (NumberFormatException e) {
            editText.setError(getString(R.string.ConfigureEncoder_InvalidNumber));
            return null;
        }
    }
}
