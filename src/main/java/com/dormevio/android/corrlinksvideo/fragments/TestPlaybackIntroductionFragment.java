/*
 * Shows the playback-test introduction text with Begin and Cancel buttons. Begin passes the
 * TestState from the arguments to a new TestPlaybackFragment, which replaces this one in
 * content_frame, and Cancel finishes the hosting activity and so ends the test flow there.
 */
package com.dormevio.android.corrlinksvideo.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.dormevio.android.corrlinksvideo.R;
import com.dormevio.android.corrlinksvideo.client.TestState;

/** Introductory message fragment for Playback test */
public class TestPlaybackIntroductionFragment extends Fragment {

    private static final String ARG_TEST_STATE = "testState";

    /**
     * Package-private factory that stores the TestState as a Parcelable argument, which begin
     * reads back later.
     */
    static Fragment newInstance(TestState testState) {
        Fragment fragment = new TestPlaybackIntroductionFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_TEST_STATE, testState);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        getActivity().setTitle("Test");

        View view = inflater.inflate(R.layout.test_message, container, false);

        TextView messageTextView = view.findViewById(R.id.messageTextView);

        Button beginButton = view.findViewById(R.id.beginButton);
        Button cancelButton = view.findViewById(R.id.cancelButton);
        beginButton.setOnClickListener(clickedView -> begin());
        // Finishes the whole activity, not just this fragment.
        cancelButton.setOnClickListener(clickedView -> getActivity().finish());

        messageTextView.setText(getResources().getString(R.string.Test_PlaybackIntroductionMessage));
        return view;
    }

    private void begin() {
        // The TestState from the arguments is passed on, so any results already set on it reach
        // the playback step.
        TestState testState = getArguments().getParcelable(ARG_TEST_STATE);
        Fragment fragment = TestPlaybackFragment.newInstance(testState);
        getActivity().getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, fragment)
                .commit();
    }
}
