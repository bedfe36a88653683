package com.dormevio.android.corrlinksvideo.common;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.dormevio.android.corrlinksvideo.R;

public class CustomAlertBoxFragment extends DialogFragment implements View.OnClickListener {

    private TextView messageTextView;
    private Activity activity;
    private String message;
    private boolean closeActivity = false;

    public static void show(Activity activity, String message) {
        if (activity != null) {
            FragmentManager fragmentManager = activity.getFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            Fragment oldFragment = fragmentManager.findFragmentByTag("CustomAlertBox");

            if (oldFragment != null) {
                fragmentTransaction.remove(oldFragment);
            }
            fragmentTransaction.addToBackStack(null);

            CustomAlertBoxFragment newFragment = new CustomAlertBoxFragment();
            newFragment = newFragment.initialize(activity, message);

            // The new alert replaces the old one, removed in the same transaction.
            newFragment.show(fragmentTransaction, "CustomAlertBox");
        }
    }

    public static void show(Activity activity, String message, Boolean closeActivity) {
        if (activity != null) {
            FragmentManager fragmentManager = activity.getFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            Fragment oldFragment = fragmentManager.findFragmentByTag("CustomAlertBox");

            if (oldFragment != null) {
                fragmentTransaction.remove(oldFragment);
            }
            fragmentTransaction.addToBackStack(null);

            CustomAlertBoxFragment newFragment = new CustomAlertBoxFragment();
            newFragment = newFragment.initialize(activity, message, closeActivity);

            // The new alert replaces the old one, removed in the same transaction.
            newFragment.show(fragmentTransaction, "CustomAlertBox");
        }
    }

    public CustomAlertBoxFragment initialize(final Activity activity, String message) {
        this.message = message;
        this.activity = activity;

        if (activity != null) {
            // Activate vibration
            Vibrator vibratorService = (Vibrator) this.activity.getSystemService(Context.VIBRATOR_SERVICE);
            vibratorService.vibrate(25);
        }
        return this;
    }

    public CustomAlertBoxFragment initialize(final Activity activity, String message, boolean closeActivity) {
        this.message = message;
        this.activity = activity;
        this.closeActivity = closeActivity;

        if (activity != null) {
            // Activate vibration
            Vibrator vibratorService = (Vibrator) this.activity.getSystemService(Context.VIBRATOR_SERVICE);
            vibratorService.vibrate(25);
        }
        return this;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (getActivity() != null) {
            int theme = android.R.style.Theme_Holo_Light_Dialog;
            getActivity().setTheme(theme);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.custom_alertbox, container, false);


        super.onCreate(savedInstanceState);
        getDialog().setTitle(Html.fromHtml("<font color='#000000'>Alert</font>"));
        getDialog().setCancelable(false);
        getDialog().setCanceledOnTouchOutside(false);

        disableBackButton(view);

        messageTextView = (TextView) view.findViewById(R.id.messageTextView);

        Button okButton = (Button) view.findViewById(R.id.okButton);
        okButton.setOnClickListener(this);

        refreshScreen();
        return view;
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        if (viewId == R.id.okButton) {
            dismiss();
            if (closeActivity) {
                this.activity.finish();
            }
        }
    }

    public void refreshScreen() {
        Activity activity = getActivity();
        if (activity != null) {
            messageTextView.setText(message);
            messageTextView.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    protected void disableBackButton(View view) {

        // Disable back button [Need to focus even if there is no editText in the activity]
        view.setFocusableInTouchMode(true);

        if (getActivity() != null) {

            View focusedView = getActivity().getCurrentFocus();

            if (focusedView != null) {
                focusedView.clearFocus();
            }
        }

        view.requestFocus();
        view.setOnKeyListener((view1, keyCode, keyEvent) -> keyCode == KeyEvent.KEYCODE_BACK);
    }
} // end CustomAlertBoxFragment
