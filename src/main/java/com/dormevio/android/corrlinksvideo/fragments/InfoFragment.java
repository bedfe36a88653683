/*
 * Shows HTML supplied by the caller in a full-screen light Holo dialog that holds a WebView and a
 * Done button. initialize stores the HTML in the arguments; onCreateView reads it back from there,
 * base64-encodes its bytes and loads them.
 */
package com.dormevio.android.corrlinksvideo.fragments;

import android.app.Dialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import com.dormevio.android.corrlinksvideo.R;

public class InfoFragment extends FragmentBase {
    private static final String TAG = InfoFragment.class.getCanonicalName();

    private String html;

    /**
     * Call before showing. html must be non-null because onCreateView calls getBytes on it. It is
     * kept in the arguments too, so a fragment the system recreates still has it.
     */
    public  InfoFragment initialize(String html) {
        this.html = html;
        Bundle args = new Bundle();
        args.putString("html", html);
        setArguments(args);
        return  this;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The Theme_Holo_Light style makes the dialog fill the screen instead of using the default
        // dialog frame.
        return new Dialog(getActivity(), android.R.style.Theme_Holo_Light);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.info, container, false);
        // The HTML is always read from the arguments, so a recreated instance shows the same page;
        // without initialize, getArguments is null and this line throws.
        html = getArguments().getString("html");
        this.getDialog().setTitle(R.string.Information);

        WebView webView = view.findViewById(R.id.webView);

        // Base64 lets loadData take the markup as it is, without characters such as '#' or '%'
        // being read as URL syntax; getBytes uses the platform default charset.
        String encodedHtml = Base64.encodeToString(html.getBytes(), Base64.NO_PADDING);
        webView.loadData(encodedHtml, "text/html", "base64");

        Button doneButton = view.findViewById(R.id.doneButton);

        doneButton.setOnClickListener(clickedView -> closeScreen());

        dismissKeyboard();

        return view;
    }

    /**
     * Removes the fragment with its own transaction on the activity's FragmentManager instead of
     * calling dismiss.
     */
    protected void closeScreen() {
        dismissKeyboard();

        FragmentManager manager = getActivity().getFragmentManager();
        FragmentTransaction trans = manager.beginTransaction();
        trans.remove(this);
        trans.commit();
    }
}
