/*
 * Shows the terms of use in a full-screen dialog holding a web view and reports acceptance to a
 * caller-supplied Handler, which initialize must set before the fragment is shown. Accept opens a
 * confirmation alert. Either of its buttons, or Cancel, sets the acceptance flag and then removes
 * the fragment. onDismiss sends an "accept" message only when the flag is true. While the page
 * loads, a status layout with a progress bar tracks its progress.
 */
package com.dormevio.android.corrlinksvideo.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.dormevio.android.corrlinksvideo.R;

public class TermOfUseFragment extends FragmentBase {

    private final static String TAG = TermOfUseFragment.class.getName();

    /**
     * Receiver for the acceptance message; if it is null, onDismiss sends nothing.
     */
    Handler handler;
    /**
     * Written by every button before closeScreen and read by onDismiss, so it holds the user's
     * final choice.
     */
    private Boolean acceptedTermsOfUse = false;

    /**
     * Returns this so it can be chained right after construction.
     */
    public TermOfUseFragment initialize(Handler handler) {
        this.handler = handler;
        return this;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The dialog uses a full-screen Holo Light theme; its content is the view returned from
        // onCreateView.
        Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Holo_Light);

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.termofuse, container, false);

        getDialog().setTitle(R.string.Identity_TermsOfUseLabel);

        // Both are fields held by FragmentBase, filled here from this layout.
        this.statusView = view.findViewById(R.id.status_layout);
        this.statusMessageTextView = view.findViewById(R.id.status_message);

        final ProgressBar progressBar = view.findViewById(R.id.progressBar);

        WebView browser = view.findViewById(R.id.webView);
        String url = utilityService.getTermsOfUseUrlSetting();
        Log.i("Term of use website: ", utilityService.getTermsOfUseUrlSetting());

        browser.getSettings().setJavaScriptEnabled(true);
        browser.loadUrl(url);

        browser.setWebChromeClient(new WebChromeClient() {

            public void onProgressChanged(WebView view, int progress) {

                // The status layout is shown while progress is under 100 and hidden at 100. For
                // example, progress 40 shows it with the bar at 40, and a later 100 hides it.
                if(progress < 100 && statusView.getVisibility() == View.GONE){
                    statusView.setVisibility(View.VISIBLE);
                }

                progressBar.setProgress(progress);
                if(progress == 100) {
                    statusView.setVisibility(View.GONE);
                }
            }
        });

        view.findViewById(R.id.acceptButton).setOnClickListener(clickedView -> {
            AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
            alert.setTitle(getResources().getString(R.string.TermsOfUse_AcceptTermsTitle));
            alert.setMessage(getResources().getString(R.string.TermsOfUse_AcceptTermsMessage));

            alert.setPositiveButton(getResources().getString(R.string.Button_AcceptTermsOfUse), (dialog, which) -> {
                // The flag is set before closeScreen so the removal that follows sees acceptance.
                acceptedTermsOfUse = true;

                dialog.dismiss();
                closeScreen();
            });

            alert.setNegativeButton(getResources().getString(R.string.Button_AbortAcceptSession), (dialog, which) -> {
                // Declining the confirmation counts as not accepted, so no message reaches the
                // handler.
                acceptedTermsOfUse = false;
                dialog.dismiss();
                closeScreen();
            });

            alert.show();
        });

        view.findViewById(R.id.cancelButton).setOnClickListener(clickedView -> {
            acceptedTermsOfUse = false;
            closeScreen();
        });

        dismissKeyboard();

        return view;
    }

    protected void closeScreen() {
        dismissKeyboard();
        // Each caller sets acceptedTermsOfUse before calling this, so the flag is final by the
        // time onDismiss reads it.
        this.getActivity().getFragmentManager().beginTransaction().remove(this).commit();
    }

    // Called when the dialog is dismissed.
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // Only send a message back to the handler if we were accepting
        // the Terms of Use.
        if(this.acceptedTermsOfUse == true) {
            if (this.handler != null) {
                // obtainMessage takes a pooled Message already targeted at this handler; the
                // receiver identifies it by its obj string.
                Message message = this.handler.obtainMessage();
                message.obj = "accept";
                this.handler.sendMessage(message);
            }
        }
    }
}
