/*
 * Shows the About dialog, with the app version, help and video links that open in a browser, a
 * firewall switch, and an environment label and test-mode switch that appear only in development
 * or test mode. Settings are read from the UtilityService fetched in onAttach and written back to
 * it as the switches change, so the fragment must be attached before onCreateView runs. The Done
 * button removes the fragment with a fragment transaction, and the encoder button starts
 * ConfigureEncoderActivity.
 */
package com.dormevio.android.corrlinksvideo.fragments;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.dormevio.android.corrlinksvideo.R;
import com.dormevio.android.corrlinksvideo.activities.ConfigureEncoderActivity;
import com.dormevio.android.corrlinksvideo.client.UtilityService;
import com.dormevio.android.corrlinksvideo.common.ApplicationMode;

public class AboutFragment extends DialogFragment
{
    private static final String TAG = AboutFragment.class.getCanonicalName();
    private TextView versionTextView;
    /**
     * Assigned in onAttach and read by onCreateView and refreshScreen, so it is null until the
     * fragment is attached.
     */
    protected UtilityService utilityService;

    /**
     * Declare listener to handle button clicks
     */
    private final View.OnClickListener onCloseClickListener = view -> closeScreen();

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        this.utilityService = UtilityService.getInstance(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState)
    {
        dismissKeyboard();

        // getDialog() is null when the fragment is hosted as a plain fragment rather than shown as
        // a dialog, so the title is set only in the dialog case.
        if (getDialog() != null)
        {
            getDialog().setTitle(R.string.About_AboutSectionHeader);
        }

        View fragmentView = inflater.inflate(R.layout.about, parent, false);

        Button configureVideoEncoderButton = fragmentView.findViewById(R.id.configureVideoEncoder);
        Button forceCrashButton = fragmentView.findViewById(R.id.forceCrash);

        // The settings rows and versionTextView are wired only when there is a host activity.
        // Otherwise versionTextView stays null, and refreshScreen skips it because it checks the
        // same condition.
        if (getActivity() != null)
        {
            LinearLayout helpSectionLinearLayout = fragmentView.findViewById(R.id.helpSectionLinearLayout);
            LinearLayout testModeLinearLayout = fragmentView.findViewById(R.id.testModeLinearLayout);
            versionTextView = fragmentView.findViewById(R.id.versionTextView);
            TextView helpFilesTextView = fragmentView.findViewById(R.id.helpFilesTextView);
            TextView videosTextView = fragmentView.findViewById(R.id.videosTextView);
            TextView environmentTextView = fragmentView.findViewById(R.id.environmentTextView);
            SwitchCompat testModeSwitch = fragmentView.findViewById(R.id.testModeSwitch);
            SwitchCompat firewallSwitch = fragmentView.findViewById(R.id.firewallSwitch);
            Button doneButton = fragmentView.findViewById(R.id.doneButton);

            ApplicationMode applicationMode = utilityService.getApplicationMode();
            // The test-mode row stays visible only for DEVELOPMENT or TEST. For example, a null
            // mode or any other mode hides the whole row, and its switch gets no listener.
            if (applicationMode == null || (applicationMode != ApplicationMode.DEVELOPMENT && applicationMode != ApplicationMode.TEST))
            {
                testModeLinearLayout.setVisibility(View.GONE);
            }
            else
            {
                environmentTextView.setText(applicationMode.toString());
                testModeSwitch.setChecked(utilityService.testMode);
                // Each toggle writes straight into the shared utilityService.testMode field, so
                // the change takes effect at once, without waiting for Done.
                testModeSwitch.setOnCheckedChangeListener((view, isChecked) -> utilityService.testMode = isChecked);
            }

            firewallSwitch.setChecked(utilityService.isFirewallEnabled());
            // The firewall switch is shown in every mode, and each toggle is passed to
            // setFirewallEnabled immediately.
            firewallSwitch.setOnCheckedChangeListener((view, isChecked) -> utilityService.setFirewallEnabled(isChecked));

            String helpIndexUrl = utilityService.getHelpIndexUrlSetting();
            String youTubeChannelUrl = utilityService.getYouTubeChannelUrlSetting();

            // The help section is shown only when both URLs are non-empty. For example, a help URL
            // with an empty channel URL hides both links.
            if (youTubeChannelUrl == null || youTubeChannelUrl.length() <= 0 || helpIndexUrl == null || helpIndexUrl.length() <= 0)
            {
                helpSectionLinearLayout.setVisibility(View.GONE);
            }
            else
            {
                if (helpFilesTextView == null || helpIndexUrl == null || helpIndexUrl.length() <= 0)
                {
                    helpFilesTextView.setVisibility(View.GONE);
                }
                else
                {
                    // The URL captured at creation is parsed on each tap, and an ACTION_VIEW
                    // intent lets the system choose the app that opens it.
                    helpFilesTextView.setOnClickListener((view) ->
                    {
                        Uri uriUrl = Uri.parse(helpIndexUrl);
                        Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
                        startActivity(launchBrowser);
                    });
                }

                if (videosTextView == null || youTubeChannelUrl == null || youTubeChannelUrl.length() <= 0)
                {
                    videosTextView.setVisibility(View.GONE);
                }
                else
                {
                    videosTextView.setOnClickListener((view) ->
                    {
                        Uri uriUrl = Uri.parse(youTubeChannelUrl);
                        Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
                        startActivity(launchBrowser);
                    });
                }
            }

            // Must run after versionTextView is assigned above, because refreshScreen writes the
            // version into it.
            refreshScreen();

            doneButton.setOnClickListener(onCloseClickListener);
        }

        // This listener is wired whether or not there is a host activity.
        configureVideoEncoderButton.setOnClickListener(view ->
        {
            Intent openConfigEncoder = new Intent(getActivity(), ConfigureEncoderActivity.class);
            startActivity(openConfigEncoder);
        });

        return fragmentView;
    }

    /**
     * Public, so the version text can be reloaded after creation. It returns without doing
     * anything while detached.
     */
    public void refreshScreen()
    {
        if (getActivity() == null)
        {
            return;
        }

        // Load version
        versionTextView.setText(utilityService.getApplicationVersion());
    }

    /**
     * Hides the keyboard, then removes this fragment with its own transaction instead of calling
     * dismiss(). The commit is applied asynchronously by the fragment manager.
     */
    protected void closeScreen()
    {
        dismissKeyboard();
        android.app.FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.remove(this);
        fragmentTransaction.commit();
    }

    /**
     * Uses the window token of this fragment's root view, so it does nothing until onCreateView
     * has returned a view, or once the fragment is detached.
     */
    public void dismissKeyboard()
    {
        if (getActivity() == null || getView() == null)
        {
            return;
        }

        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    private static void fail(View view)
    {
        throw new RuntimeException();
    }
}
