/*
 * Dialog fragment that tells the user an upgrade is available. The caller sets the public
 * upgradeInformation field before the view is built. onCreateView then fills in the version and
 * chooses the required or optional header and message from it. Tapping the upgrade area opens the
 * update location through an ACTION_VIEW intent, and Done removes the fragment with a transaction.
 * The soft keyboard is hidden when the view is created and again when the screen closes.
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

import com.dormevio.android.corrlinksvideo.R;
import com.dormevio.android.corrlinksvideo.activities.MainActivity;
import com.dormevio.android.corrlinksvideo.client.OptionalUpgradeInformation;
import com.dormevio.android.corrlinksvideo.client.UtilityService;

import java.util.logging.Level;
import java.util.logging.Logger;

public class UpgradeFragment extends DialogFragment{

    /**
     * The logger is named after MainActivity's class, so the warning about a bad URL is logged
     * under that name.
     */
    private final static Logger logger = Logger.getLogger(MainActivity.class.getName());
    private static final String TAG = UpgradeFragment.class.getName();

    protected UtilityService utilityService;
    /**
     * Plain public field, not an argument; when it is null, the texts from the layout stay as they
     * are.
     */
    public OptionalUpgradeInformation upgradeInformation;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The utility service instance is obtained with the attaching activity.
        this.utilityService = UtilityService.getInstance(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        dismissKeyboard();

        // getDialog is null when the fragment is embedded rather than shown as a dialog, so the
        // title is set only in dialog form.
        if (getDialog() != null) {
            getDialog().setTitle(R.string.Upgrade_UpgradeAvailable);
        }

        View view = inflater.inflate(R.layout.upgrade, container, false);

        // Views are filled and listeners wired only while the fragment is attached to an activity.
        if (getActivity() != null) {
            LinearLayout upgradeInformationLayout = view.findViewById(R.id.upgradeInformationLinearLayout);
            LinearLayout upgradeLinearLayout = view.findViewById(R.id.upgradeLinearLayout);

            TextView versionTextView = view.findViewById(R.id.versionTextView);
            TextView upgradeHeaderTextView = view.findViewById(R.id.upgradeHeaderTextView);
            TextView upgradeInformationTextView = view.findViewById(R.id.upgradeInformationTextView);

            LinearLayout playStoreLinearLayout = view.findViewById(R.id.playStoreInformationLinearLayout);
            TextView storeTextView = view.findViewById(R.id.storeInformationTextView);

            Button doneButton = view.findViewById(R.id.doneButton);

            if (this.upgradeInformation != null) {
                // isMandatory is a Boolean: true picks the required texts, false the optional
                // ones, and null leaves the layout's defaults.
                if (upgradeInformation.isMandatory != null) {
                    if (upgradeInformation.isMandatory == true) {
                        upgradeHeaderTextView.setText(getString(R.string.Upgrade_RequiredSectionTitle));
                        upgradeInformationTextView.setText(getString(R.string.Upgrade_RequiredMessage));
                    } else {
                        upgradeHeaderTextView.setText(getString(R.string.Upgrade_OptionalSectionTitle));
                        upgradeInformationTextView.setText(getString(R.string.Upgrade_OptionalMessage));
                    }
                }

                if (upgradeInformation.version != null) {
                    versionTextView.setText(upgradeInformation.version);
                }
            }

            // The store information panel is hidden in every case.
            playStoreLinearLayout.setVisibility(View.GONE);

            doneButton.setOnClickListener(v -> {
                        closeScreen();
                    }
            );

            // Clicking the upgrade area opens the update location.
            upgradeLinearLayout.setOnClickListener(v -> {
                // Without upgrade information or an update location, a tap does nothing.
                if ((this.upgradeInformation != null) && (this.upgradeInformation.updateLocation != null)) {
                    Uri url = Uri.parse(this.upgradeInformation.updateLocation);
                    if (url != null) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, url);
                        startActivity(intent);
                    } else {
                        logger.log(Level.WARNING, "Unable to parse upgrade URL:" + this.upgradeInformation.updateLocation);
                    }
                }
            });
        }
        return view;
    }

    /**
     * Removes this fragment through its fragment manager, after hiding the keyboard.
     */
    protected void closeScreen() {
        dismissKeyboard();
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.remove(this);
        ft.commit();
    }

    /**
     * Hides the soft keyboard for this fragment's window, and does nothing unless both an activity
     * and a view exist.
     */
    public void dismissKeyboard() {
        if ((getActivity() != null) && (getView() != null)) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
        }
    }
}
