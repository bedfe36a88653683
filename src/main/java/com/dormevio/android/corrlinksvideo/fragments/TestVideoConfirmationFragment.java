/*
 * Asks the user to rate the instruction video's audio and video, each in its own radio group.
 * Continue stays disabled and light grey until both groups have a choice; it then records an
 * InstructionVideo result on the TestState from the arguments and replaces this screen with the
 * playback introduction. Try Again starts a new test with a fresh random token and the saved login
 * data by launching TestNetworkActivity, leaving the current TestState unused.
 */
package com.dormevio.android.corrlinksvideo.fragments;

import android.app.Activity;
import android.content.Context;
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
import com.dormevio.android.corrlinksvideo.activities.TestNetworkActivity;
import com.dormevio.android.corrlinksvideo.client.AudioVideoTestResult;
import com.dormevio.android.corrlinksvideo.client.AudioVideoTestType;
import com.dormevio.android.corrlinksvideo.client.LoginViewLoginData;
import com.dormevio.android.corrlinksvideo.client.TestState;
import com.dormevio.android.corrlinksvideo.client.UtilityService;

import java.util.UUID;

public class TestVideoConfirmationFragment extends Fragment {

    /**
     * Both buttons of each group are checked by the listeners to tell whether a choice was made;
     * only the positive buttons decide the recorded values.
     */
    private RadioButton audioNegativeRadioButton;
    private RadioButton videoNegativeRadioButton;
    private RadioButton audioPositiveRadioButton;
    private RadioButton videoPositiveRadioButton;

    private static final String ARG_TEST_STATE = "testState";

    /** UtilityService for the activity */
    protected UtilityService utilityService;

    static Fragment newInstance(final TestState testState)
    {
        TestVideoConfirmationFragment fragment = new TestVideoConfirmationFragment();

        Bundle args = new Bundle();
        args.putParcelable(ARG_TEST_STATE, testState);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The context is cast to Activity, so the host has to be an Activity.
        utilityService = UtilityService.getInstance((Activity)context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View view = inflater.inflate(R.layout.test_video_confirmation, container, false);
        RadioGroup audioRadioGroup = view.findViewById(R.id.audioRadioGroup);
        RadioGroup videoRadioGroup = view.findViewById(R.id.videoRadioGroup);
        audioNegativeRadioButton = view.findViewById(R.id.audioNegativeRadioButton);
        videoNegativeRadioButton = view.findViewById(R.id.videoNegativeRadioButton);
        audioPositiveRadioButton = view.findViewById(R.id.audioPositiveRadioButton);
        videoPositiveRadioButton = view.findViewById(R.id.videoPositiveRadioButton);
        Button tryAgainButton = view.findViewById(R.id.tryAgainButton);
        tryAgainButton.setOnClickListener(clickedView -> startTest());
        final Button continueButton = view.findViewById(R.id.continueButton);
        // Disabled at the start because neither group has a selection yet.
        continueButton.setEnabled(false);
        continueButton.setTextColor(Color.LTGRAY);
        // Both listeners run the same check against both groups, so Continue is enabled once the
        // second group gets a choice, in whichever order the user picks them.
        audioRadioGroup.setOnCheckedChangeListener((radioGroup, checkedId) -> {
            if (audioNegativeRadioButton.isChecked() || audioPositiveRadioButton.isChecked()) {
                if (videoNegativeRadioButton.isChecked() || videoPositiveRadioButton.isChecked()) {
                    continueButton.setEnabled(true);
                    continueButton.setTextColor(Color.BLACK);
                } else {
                    continueButton.setEnabled(false);
                    continueButton.setTextColor(Color.LTGRAY);
                }
            } else {
                continueButton.setEnabled(false);
                continueButton.setTextColor(Color.LTGRAY);
            }
        });
        // Same check as the audio listener, run when the video choice changes.
        videoRadioGroup.setOnCheckedChangeListener((radioGroup, checkedId) -> {
            if (audioNegativeRadioButton.isChecked() || audioPositiveRadioButton.isChecked()) {
                if (videoNegativeRadioButton.isChecked() || videoPositiveRadioButton.isChecked()) {
                    continueButton.setEnabled(true);
                    continueButton.setTextColor(Color.BLACK);
                } else {
                    continueButton.setEnabled(false);
                    continueButton.setTextColor(Color.LTGRAY);
                }
            } else {
                continueButton.setEnabled(false);
                continueButton.setTextColor(Color.LTGRAY);
            }
        });
        continueButton.setOnClickListener(clickedView -> updateQuality());
        return view;
    }

    protected void startTest()
    {
        // A new TestState, not the one in the arguments, so results recorded so far are not
        // carried into the new run.
        TestState testState = new TestState();
        // Each new run gets a random UUID string as its test token, which later becomes the
        // session request token.
        testState.testToken = UUID.randomUUID().toString();
        // Get the saved login data
        LoginViewLoginData loginViewLoginData = utilityService.getLoginViewLoginData();
        testState.accountDetails = loginViewLoginData.accountDetails;
        testState.validateLocationCode = loginViewLoginData.validateLocationCode;

        // Starts the network test activity with the new state; this fragment's activity is not
        // finished here.
        TestNetworkActivity.start(getContext(), testState);
    }

    /**
     * Video is passed before audio. A selected negative button gives false, and Continue is
     * enabled only after both choices are made, so each value reflects an explicit answer.
     */
    public void updateQuality() {
        AudioVideoTestResult result = new AudioVideoTestResult();
        TestState testState = getArguments().getParcelable(ARG_TEST_STATE);
        testState.setAudioVideoTestResult(AudioVideoTestType.InstructionVideo, result.InstructedVideo(videoPositiveRadioButton.isChecked(), audioPositiveRadioButton.isChecked(), getContext()));

        // Moves on to the playback introduction, passing along the same TestState with the new
        // result set on it.
        Fragment fragment = TestPlaybackIntroductionFragment.newInstance(testState);
        getActivity().getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, fragment)
                .commit();
    }
}
