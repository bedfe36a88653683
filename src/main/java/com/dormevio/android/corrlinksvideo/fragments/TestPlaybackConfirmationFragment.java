/*
 * Asks, with two yes/no radio groups, whether the recorded test playback showed video and played
 * audio, then stores the answer and moves on to the results. initialize must supply the TestState
 * before the view is used. Continue stays disabled and grey until both groups have a choice. It
 * then builds a RecordedVideo result from the two positive buttons, saves it in the TestState, and
 * replaces the content frame with TestResultsFragment. Cancel finishes the host activity.
 */
package com.dormevio.android.corrlinksvideo.fragments;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.fragment.app.Fragment;

import com.dormevio.android.corrlinksvideo.R;
import com.dormevio.android.corrlinksvideo.client.AudioVideoTestResult;
import com.dormevio.android.corrlinksvideo.client.AudioVideoTestType;
import com.dormevio.android.corrlinksvideo.client.TestState;

public class TestPlaybackConfirmationFragment extends Fragment {
    /**
     * The buttons are kept as fields so both group listeners and updateQuality can read their
     * checked state.
     */
    private RadioButton audioNegativeRadioButton;
    private RadioButton videoNegativeRadioButton;
    private RadioButton audioPositiveRadioButton;
    private RadioButton videoPositiveRadioButton;
    /**
     * Supplied by initialize and shared onward: the result is written into it, and it is then
     * handed to TestResultsFragment.
     */
    private TestState testState;
    AudioVideoTestResult audioVideoTestResult;

    /**
     * Stores the TestState and creates a fresh result builder for this screen, returning this for
     * chaining.
     */
    public TestPlaybackConfirmationFragment initialize(Activity activity, TestState testState) {
        this.testState = testState;
        audioVideoTestResult = new AudioVideoTestResult();
        return this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View view = inflater.inflate(R.layout.test_playback_confirmation, container, false);
        RadioGroup audioRadioGroup = view.findViewById(R.id.audioRadioGroup);
        RadioGroup videoRadioGroup = view.findViewById(R.id.videoRadioGroup);

        audioNegativeRadioButton = view.findViewById(R.id.audioNegativeRadioButton);
        videoNegativeRadioButton = view.findViewById(R.id.videoNegativeRadioButton);
        audioPositiveRadioButton = view.findViewById(R.id.audioPositiveRadioButton);
        videoPositiveRadioButton = view.findViewById(R.id.videoPositiveRadioButton);

        view.findViewById(R.id.cancelButton).setOnClickListener(clickedView -> {
            getActivity().finish();
        });

        Button continueButton = view.findViewById(R.id.continueButton);
        // Continue starts disabled, with grey text as the visible cue, until both questions are
        // answered.
        continueButton.setEnabled(false);
        continueButton.setTextColor(Color.LTGRAY);

        // Both groups run the same check because either may be answered last. For example, audio
        // Yes alone leaves Continue disabled; a later video No then enables it from the video
        // listener.
        audioRadioGroup.setOnCheckedChangeListener((radioGroup, checkedId) -> {
            //Enable the continue button if something is selected.
            if (audioNegativeRadioButton.isChecked() ||
                    audioPositiveRadioButton.isChecked()){
                // If both video and audio radio buttons have been checked, enable the continue button.
                if (videoNegativeRadioButton.isChecked() ||
                        videoPositiveRadioButton.isChecked()){
                    continueButton.setEnabled(true);
                    continueButton.setTextColor(Color.BLACK);
                }
                else{
                    continueButton.setEnabled(false);
                    continueButton.setTextColor(Color.LTGRAY);
                }
            }
            else {
                continueButton.setEnabled(false);
                continueButton.setTextColor(Color.LTGRAY);
            }
        });

        // Mirror of the audio listener, so a video answer given last also updates the button.
        videoRadioGroup.setOnCheckedChangeListener((radioGroup, checkedId) -> {
            //Enable the continue button if something is selected.
            if (audioNegativeRadioButton.isChecked() ||
                    audioPositiveRadioButton.isChecked()){
                // If both video and audio radio buttons have been checked, enable the continue button.
                if (videoNegativeRadioButton.isChecked() ||
                        videoPositiveRadioButton.isChecked()){
                    continueButton.setEnabled(true);
                    continueButton.setTextColor(Color.BLACK);
                }
                else{
                    // If either radio button has not been checked, then disable the continue button.
                    continueButton.setEnabled(false);
                    continueButton.setTextColor(Color.LTGRAY);
                }
            }
            else {
                // If either radio button has not been checked, then disable the continue button.
                continueButton.setEnabled(false);
                continueButton.setTextColor(Color.LTGRAY);
            }

        });

        // Store the answers and show the test results.
        continueButton.setOnClickListener(clickedView -> {
            // Reachable only once both groups have a choice, because Continue stays disabled until
            // then.
            updateQuality();
        });
        return view;
    }

    /**
     * Only the positive buttons are read: a No answer yields false. For example, video Yes with
     * audio No passes true for video and false for audio. The result is stored under the
     * RecordedVideo test type.
     */
    public void updateQuality() {
        // Take the yes/no choice from the easy form and set the necessary audio/video test result object.
        testState.setAudioVideoTestResult(AudioVideoTestType.RecordedVideo,
                audioVideoTestResult.RecordedVideo(videoPositiveRadioButton.isChecked(),
                        audioPositiveRadioButton.isChecked(),
                        this.getContext()));

        // Runs after the result is stored, so the results screen sees the updated TestState.
        showTestResults();

    }

    public void  showTestResults(){
        Fragment testResultsFragment = TestResultsFragment.newInstance(testState);
        // Replace without addToBackStack, so Back does not return to this question screen.
        getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, testResultsFragment).commit();
    }
}
