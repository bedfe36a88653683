/*
 * Introduction screen for the video test, showing a message with the device name and Begin and
 * Cancel buttons. If camera or audio permission is missing, it replaces itself with
 * PermissionFragment. If the device lacks a camera or microphone, it shows an error that cannot be
 * cancelled and that finishes the activity. Begin and the permission screen each receive the same
 * TestState from this fragment's arguments, so the fragment must be created through newInstance.
 */
package com.dormevio.android.corrlinksvideo.fragments;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.dormevio.android.corrlinksvideo.R;
import com.dormevio.android.corrlinksvideo.client.TestState;

public class TestVideoIntroductionFragment  extends Fragment {
    /**
     * Key shared by newInstance, begin and showPermission for the TestState parcelable.
     */
    private static final String ARG_TEST_STATE = "testState";

    static public Fragment newInstance(TestState testState) {
        Fragment fragment = new TestVideoIntroductionFragment();

        Bundle args = new Bundle();
        args.putParcelable(ARG_TEST_STATE, testState);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        getActivity().setTitle("Test");
        final Context context = getContext();
        View view = inflater.inflate(R.layout.test_message, container, false);
        TextView messageTextView = view.findViewById(R.id.messageTextView);
        Button beginButton = view.findViewById(R.id.beginButton);
        Button cancelButton = view.findViewById(R.id.cancelButton);

        beginButton.setOnClickListener(v -> begin());
        // Cancel ends the whole host activity, not just this fragment.
        cancelButton.setOnClickListener(v -> getActivity().finish());

        // Check if the permissions have been granted and if not then ask for them.
        if ((ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) ||
                (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)) {
            // The replace is committed asynchronously, so this method still runs the hardware
            // check below and returns its view.
            showPermission();
        }

        PackageManager packageManager = getActivity().getPackageManager();
        // The error appears when the camera or the microphone is absent: the test needs both.
        if (!packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY) ||
                !packageManager.hasSystemFeature(PackageManager.FEATURE_MICROPHONE)) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
            alertDialog.setTitle("Error");
            alertDialog.setMessage("An error occurred. Your Device doesn't have a camera or microphone.");
            alertDialog.setCancelable(false);
            alertDialog.setPositiveButton("Close", (dialog, which) -> {
                dialog.cancel();
                getActivity().finish();
            });
            AlertDialog errorAlert = alertDialog.create();
            errorAlert.show();

        } else {
            // Manufacturer and model are joined with a hyphen and inserted into the formatted
            // introduction string; this happens only when both camera and microphone are present.
            String deviceName = Build.MANUFACTURER + "-" + Build.MODEL;
            messageTextView.setText(getResources().getString(R.string.Test_IntroductionMessage, deviceName));
        }

        return view;
    }

    private void begin() {
        // Passes the TestState from this fragment's arguments to TestVideoFragment, which starts
        // its server request as soon as its view is created.
        Fragment fragment = TestVideoFragment.newInstance(getArguments().getParcelable(ARG_TEST_STATE));
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        if (fragmentManager != null) {
            fragmentManager.beginTransaction()
                    .replace(R.id.content_frame, fragment)
                    .commit();
        }
    }

    private void showPermission() {
        // Hands the same TestState on to the permission screen, which takes this fragment's place
        // in content_frame.
        Fragment fragment = PermissionFragment.newInstance(getArguments().getParcelable(ARG_TEST_STATE));
        getActivity().getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, fragment)
                .commit();
    }
}
