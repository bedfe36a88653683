/*
 * Shows whether the app holds camera and microphone permission, and lets the user request each one
 * by tapping its status text. Each tap goes through an ActivityResultLauncher. On grant, its
 * callback marks the text authorized. On denial, it shows either a rationale dialog whose Allow
 * button taps the text again, or, once the system will not prompt any more, a dialog that opens
 * this app's system settings page. update() re-reads both permissions when the view is built and
 * on every resume, so a change made in settings shows on return. The done button moves on only
 * when both are granted: it restarts a JoinSessionActivity host, or otherwise replaces the content
 * frame with the test video introduction, passing on the TestState from the arguments.
 */
package com.dormevio.android.corrlinksvideo.fragments;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.dormevio.android.corrlinksvideo.R;
import com.dormevio.android.corrlinksvideo.activities.JoinSessionActivity;
import com.dormevio.android.corrlinksvideo.client.TestState;

public class PermissionFragment extends Fragment {

    private static final int MY_PERMISSIONS_CAMERA = 0;
    private static final int MY_PERMISSIONS_RECORD_AUDIO = 1;
    /**
     * Argument key under which newInstance stores the TestState and showTestVideoIntroduction
     * reads it back.
     */
    private static final String ARG_TEST_STATE = "testState";

    /**
     * Both labels are assigned in onCreateView and double as request buttons; the launcher
     * callbacks and update() write to them, so they must exist before either runs.
     */
    private TextView cameraPermissionTextView;
    private TextView microphonePermissionTextView;

    /**
     * The TestState goes into the arguments Bundle rather than a field, so the framework restores
     * it when it recreates the fragment.
     */
    public static Fragment newInstance(TestState testState) {
        PermissionFragment permissionFragment = new PermissionFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable(ARG_TEST_STATE, testState);
        permissionFragment.setArguments(bundle);
        return permissionFragment;
    }

    // Request permission to use the camera to record video.
    private final ActivityResultLauncher<String> requestCameraPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
                // The launcher is registered in a field initializer because
                // registerForActivityResult must be called before the fragment is created;
                // isGranted is the outcome for the single permission passed to launch().
                if (isGranted) {
                    cameraPermissionTextView.setText(getResources().getString(R.string.Permission_Authorized));
                }
                else {
                    // If we aren't granted permission, but the system thinks that we could get it,
                    // then do that.  Explain what we need.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this.getActivity(),
                            Manifest.permission.CAMERA)) {
                        // Rationale case: the user has denied before but not permanently, so a new
                        // request can still bring up the system prompt.
                        AlertDialog.Builder alert = new AlertDialog.Builder(this.getActivity());
                        alert.setTitle(getResources().getString(R.string.Permission_Required));
                        alert.setMessage(getResources().getString(R.string.Permission_Camera));
                        // Not cancelable, so the user must pick a button; only Allow leads to a
                        // new request.
                        alert.setCancelable(false);

                        // performClick runs the label's listener from onCreateView, which checks
                        // the permission again and relaunches the request only if it is still
                        // missing.
                        alert.setPositiveButton(getResources().getString(R.string.Permission_Allow), (dialog, which) -> {
                            // We're calling performClick to get a call to onClick:
                            cameraPermissionTextView.performClick();
                        });

                        alert.setNegativeButton(getResources().getString(R.string.Permission_Deny), (dialog, which) -> {
                            // Dismiss the alert:
                            dialog.dismiss();
                        });

                        alert.create().show();
                    }
                    else {
                        // We were denied permission by the user and the system stops asking.  Tell the user to go to settings and enable it.
                        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                        alert.setTitle(getResources().getString(R.string.Permission_Required));
                        alert.setMessage(getResources().getString(R.string.Permission_CameraSetting));
                        alert.setCancelable(false);
                        // When the system will not prompt again, the only way to grant is by hand
                        // on this app's details page in Settings; onResume then calls update() to
                        // show the new state on return.
                        alert.setPositiveButton(getResources().getString(R.string.Permission_OpenSettings), (dialog, which) -> {
                            Intent intent = new Intent();

                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            // The details-settings action needs a "package" scheme URI naming this
                            // app, or it cannot tell which app's page to open.
                            Uri uri = Uri.fromParts("package", getContext().getPackageName(), null);
                            intent.setData(uri);
                            getContext().startActivity(intent);
                        });

                        alert.setNegativeButton(getResources().getString(R.string.Button_Close), (dialog, which) -> {
                            // Dismiss the alert:
                            dialog.dismiss();
                        });

                        alert.create().show();
                    }
                }
            });

    // Request permission to use the microphone to record audio.
    private final ActivityResultLauncher<String> requestMicrophonePermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
                // Same flow as the camera launcher, applied to RECORD_AUDIO and the microphone
                // label.
                if (isGranted) {
                    microphonePermissionTextView.setText(getResources().getString(R.string.Permission_Authorized));
                }
                else {
                    // If we aren't granted permission, but the system thinks that we could get it,
                    // then do that.  Explain what we need.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this.getActivity(),
                            Manifest.permission.RECORD_AUDIO)) {
                        // Rationale case for the microphone: a new request can still reach the
                        // system prompt.
                        AlertDialog.Builder alert = new AlertDialog.Builder(this.getActivity());
                        alert.setTitle(getResources().getString(R.string.Permission_Required));
                        alert.setMessage(getResources().getString(R.string.Permission_Microphone));
                        alert.setCancelable(false);

                        alert.setPositiveButton(getResources().getString(R.string.Permission_Allow), (dialog, which) -> {
                            // We're calling performClick to get a call to onClick:
                            microphonePermissionTextView.performClick();
                        });

                        alert.setNegativeButton(getResources().getString(R.string.Permission_Deny), (dialog, which) -> {
                            // Dismiss the alert:
                            dialog.dismiss();
                        });

                        alert.create().show();
                    }
                    else {
                        // We were denied permission by the user and the system stops asking.  Tell the user to go to settings and enable it.
                        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                        alert.setTitle(getResources().getString(R.string.Permission_Required));
                        alert.setMessage(getResources().getString(R.string.Permission_MicrophoneSetting));
                        alert.setCancelable(false);
                        // Opens this app's details page in Settings, the remaining route once the
                        // microphone prompt is blocked for good.
                        alert.setPositiveButton(getResources().getString(R.string.Permission_OpenSettings), (dialog, which) -> {
                            Intent intent = new Intent();

                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                            intent.setData(uri);
                            getContext().startActivity(intent);
                        });

                        alert.setNegativeButton(getResources().getString(R.string.Button_Close), (dialog, which) -> {
                            // Dismiss the alert:
                            dialog.dismiss();
                        });

                        alert.create().show();
                    }
                }
            });

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getActivity().setTitle(R.string.Permission_PermissionsHeader);

        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.permission, container, false);
        cameraPermissionTextView = view.findViewById(R.id.cameraPermissionTextView);
        microphonePermissionTextView = view.findViewById(R.id.microphonePermissionTextView);

        view.findViewById(R.id.doneButton).setOnClickListener(clickedView -> {
            showTestVideoIntroduction();
        });

        // The permission is checked first, so a tap on an already granted label does nothing
        // instead of launching a request.
        cameraPermissionTextView.setOnClickListener(clickedView -> {
            if (ContextCompat.checkSelfPermission(getContext(),
                    Manifest.permission.CAMERA) !=
                    PackageManager.PERMISSION_GRANTED) {
                requestCameraPermissionLauncher.launch(Manifest.permission.CAMERA);
            }
        });

        microphonePermissionTextView.setOnClickListener(clickedView -> {
            if (ContextCompat.checkSelfPermission(getContext(),
                    Manifest.permission.RECORD_AUDIO) !=
                    PackageManager.PERMISSION_GRANTED) {
                requestMicrophonePermissionLauncher.launch(Manifest.permission.RECORD_AUDIO);
            }
        });

        // Fills both labels from the current grant state before the view is first shown.
        update();

        return view;
    }

    /**
     * Sets each label independently to the denied or authorized text. It needs the views from
     * onCreateView, so it must not run before them. For example, camera granted and microphone not
     * gives Authorized and AccessDenied.
     */
    public void update() {
        if (ContextCompat.checkSelfPermission(getContext(),
                Manifest.permission.CAMERA) !=
                PackageManager.PERMISSION_GRANTED) {
            cameraPermissionTextView.setText(getResources().getString(R.string.Permission_AccessDenied));
        }
        else {
            cameraPermissionTextView.setText(getResources().getString(R.string.Permission_Authorized));
        }

        if (ContextCompat.checkSelfPermission(getContext(),
                Manifest.permission.RECORD_AUDIO) !=
                PackageManager.PERMISSION_GRANTED) {
            microphonePermissionTextView.setText(getResources().getString(R.string.Permission_AccessDenied));
        }
        else {
            microphonePermissionTextView.setText(getResources().getString(R.string.Permission_Authorized));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the labels after the user returns from the settings page or from a system
        // permission prompt.
        update();
    }

    private void showTestVideoIntroduction() {
        // Both permissions are required: if either check fails, the user gets a notice and stays
        // on this screen.
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) !=
                PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(getContext(), Manifest.permission.RECORD_AUDIO) !=
                PackageManager.PERMISSION_GRANTED) {

                AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                alert.setTitle(getResources().getString(R.string.Permission_Required));
                alert.setMessage(getResources().getString(R.string.Permission_AuthorizeRequired));
                alert.setCancelable(false);

                alert.setPositiveButton(getResources().getString(R.string.Button_Close), (dialog, which) -> {
                // Dismiss the alert:
                dialog.dismiss();
            });

            alert.create().show();
        }
        else if (getActivity() instanceof JoinSessionActivity) {
            // On the join screen the join starts again, now that access is granted.
            startActivity(getActivity().getIntent());
            // The host is finished after startActivity so the relaunched instance, with the same
            // intent and extras, replaces it instead of stacking on top.
            getActivity().finish();
        }
        else {
            // These are the arguments set in newInstance; without them getParcelable would have no
            // TestState to pass on.
            Bundle bundle = getArguments();
            Fragment testVideoIntroductionFragment = TestVideoIntroductionFragment.newInstance(bundle.getParcelable(ARG_TEST_STATE));
            // Replace without addToBackStack, so Back does not return to the permission screen.
            getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, testVideoIntroductionFragment).commit();
        }
    }
}
