/*
 * Collects identification details in a dialog and submits them to the server as an Accept action
 * for a future session. When the view is created, the session and account are restored from the
 * arguments if needed, the spinner listeners are wired, and IdentityInfoSupportTask is started;
 * its result fills the issuer-type spinner. Picking an issuer type refills the issued-by and type
 * spinners from that issuer's lists and defaults, and picking a type shows or hides the
 * description field. save validates every field and the terms acceptance, then posts through
 * FutureSessionUpdateTask. A response without stopInformation dismisses the dialog, and onDismiss
 * then sends "refresh" to the parent handler.
 */
package com.dormevio.android.corrlinksvideo.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.dormevio.android.corrlinksvideo.R;
import com.dormevio.android.corrlinksvideo.client.AccountDetails;
import com.dormevio.android.corrlinksvideo.client.FutureSession;
import com.dormevio.android.corrlinksvideo.client.FutureSessionAction;
import com.dormevio.android.corrlinksvideo.client.IdentityInfo;
import com.dormevio.android.corrlinksvideo.client.IdentityInfoSupport;
import com.dormevio.android.corrlinksvideo.client.IdentityIssuedBy;
import com.dormevio.android.corrlinksvideo.client.IdentityIssuerType;
import com.dormevio.android.corrlinksvideo.client.IdentityType;
import com.dormevio.android.corrlinksvideo.client.JsonService;
import com.dormevio.android.corrlinksvideo.client.StopInformation;
import com.dormevio.android.corrlinksvideo.client.UpgradeCheckRequest;
import com.dormevio.android.corrlinksvideo.client.UtilityService;
import com.dormevio.android.corrlinksvideo.common.CustomAlertBoxFragment;
import com.dormevio.android.corrlinksvideo.common.SpinnerService;

import java.util.ArrayList;
import java.util.List;

public class IdentityFragment extends FragmentBase {
    private static final String TAG = IdentityFragment.class.getCanonicalName();

    private UtilityService utilityService;
    /**
     * At most one support load runs at a time, because loadSupport returns while this is non-null;
     * it is cleared by onPostExecute, onCancelled and onStop.
     */
    private IdentityInfoSupportTask identityInfoSupportTask = null;
    private boolean reloadSupport = false;   // set when onStop cancelled the load
    /**
     * While non-null, save returns without posting, so a second tap during a pending request sends
     * nothing.
     */
    private FutureSessionUpdateTask updateTask = null;
    private AccountDetails accountDetails;
    private FutureSession futureSession;
    protected SpinnerService spinnerService;

    private Spinner issuerTypeSpinner;
    private Spinner issuedBySpinner;
    private Spinner identityTypeSpinner;
    private EditText identityAdditionalDescriptionEditText;
    private EditText identityNumberEditText;
    private LinearLayout identityAdditionalDescriptionLinearLayout;
    private TextView termsOfUseTextView;

    /**
     * Boxed, and written only by DialogFragmentDismissHandler; save treats null the same as false
     * and adds a validation message.
     */
    private Boolean acceptedTermsOfUse = false;
    /**
     * save resets it to false before each submit, and only a server response without
     * stopInformation sets it true; onDismiss reads it to decide whether the parent is told to
     * refresh.
     */
    private Boolean updateSuccessful = false;

    /**
     * Set only by initialize and not restored from the arguments, so a recreated instance keeps it
     * null and onDismiss sends nothing.
     */
    Handler handler;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // spinnerService is obtained only here, so the spinner listeners and the support task rely
        // on onAttach having run before onCreateView, which the fragment lifecycle ensures.
        utilityService = UtilityService.getInstance(activity);
        spinnerService = SpinnerService.getInstance(activity);
    }

    /**
     * Must be called before the dialog is shown; it returns this so creation and showing can be
     * chained.
     */
    public IdentityFragment initialize(Handler parentHandler, FutureSession session, AccountDetails details) {
        handler = parentHandler;
        futureSession = session;
        accountDetails = details;
        // Kept in the arguments too, for a fragment the system recreates; the handler is not.
        Bundle args = new Bundle();
        // The session is stored as a JSON string and the account details as a Parcelable;
        // onCreateView reads both keys back.
        args.putString("futureSession", JsonService.getInstance().toJson(session));
        args.putParcelable("accountDetails", details);
        setArguments(args);
        return this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.identity, container, false);
        // A null futureSession means initialize did not run on this instance, so both fields are
        // rebuilt from the arguments; getArguments must then be non-null.
        if (futureSession == null) {
            futureSession = JsonService.getInstance().fromJson(getArguments().getString("futureSession"), FutureSession.class);
            accountDetails = getArguments().getParcelable("accountDetails");
        }
        this.getDialog().setTitle(R.string.Identity_IdentitySectionTopHeader);

        utilityService = UtilityService.getInstance(getActivity());

        statusView = view.findViewById(R.id.status_layout);
        statusMessageTextView = view.findViewById(R.id.status_message);

        issuerTypeSpinner = view.findViewById(R.id.issuerTypeSpinner);
        issuedBySpinner = view.findViewById(R.id.issuedBySpinner);
        identityTypeSpinner = view.findViewById(R.id.identityTypeSpinner);
        identityAdditionalDescriptionEditText = view.findViewById(R.id.identityAdditionalDescriptionEditText);
        identityNumberEditText = view.findViewById(R.id.identityNumberEditText);
        termsOfUseTextView = view.findViewById(R.id.termsOfUseTextView);
        identityAdditionalDescriptionLinearLayout = view.findViewById(R.id.identityAdditionalDescriptionLinearLayout);
        LinearLayout termsOfUseLinearLayout = view.findViewById(R.id.termsOfUseLinearLayout);

        Button acceptButton = view.findViewById(R.id.acceptButton);
        Button cancelButton = view.findViewById(R.id.cancelButton);

        acceptButton.setOnClickListener(clickedView -> save());

        cancelButton.setOnClickListener(clickedView -> dismiss());

        // Each issuer-type change first clears the description and number fields and calls both
        // fill methods with null. Choices from the previous issuer therefore never carry over
        // before the new issuer's lists are applied.
        issuerTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                identityAdditionalDescriptionLinearLayout.setVisibility(View.GONE);
                identityAdditionalDescriptionEditText.setText("");
                identityNumberEditText.setText("");
                spinnerService.fillIdentityIssuedBySpinner(issuedBySpinner, null);
                spinnerService.fillIdentityTypeSpinner(identityTypeSpinner, null);

                IdentityIssuerType issuerType = (IdentityIssuerType) issuerTypeSpinner.getSelectedItem();

                if (issuerType != null && issuerType.issuedBy != null) {
                    spinnerService.fillIdentityIssuedBySpinner(issuedBySpinner, issuerType.issuedBy);

                    // The default issued-by entry is applied only when the issuer also supplies an
                    // issuedBy list; its position comes from spinnerService's index lookup on the
                    // freshly filled spinner.
                    if (issuerType != null && issuerType.defaultIssuedBy != null) {
                        int spinnerPosition = spinnerService.getIdentityIssuedBySpinnerIndex(issuedBySpinner, issuerType.defaultIssuedBy);
                        issuedBySpinner.setSelection(spinnerPosition, true);
                    }
                }

                // This check is independent of the issued-by branch, so an issuer with types but
                // no issuedBy list still fills the type spinner.
                if (issuerType != null && issuerType.types != null) {
                    spinnerService.fillIdentityTypeSpinner(identityTypeSpinner, issuerType.types);

                    if (issuerType != null && issuerType.defaultType != null) {
                        int spinnerPosition = spinnerService.getIdentityTypeSpinnerIndex(identityTypeSpinner, issuerType.defaultType);
                        identityTypeSpinner.setSelection(spinnerPosition, true);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView parent) {
            }
        });

        // The description row shows only when descriptionNeeded is true; a null value counts as
        // false. Hiding the row also empties the field, so it starts blank if it is shown again.
        identityTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                IdentityType identityType = (IdentityType) identityTypeSpinner.getSelectedItem();

                if (identityType != null && identityType.descriptionNeeded != null && identityType.descriptionNeeded)
                    identityAdditionalDescriptionLinearLayout.setVisibility(View.VISIBLE);
                else {
                    identityAdditionalDescriptionLinearLayout.setVisibility(View.GONE);
                    identityAdditionalDescriptionEditText.setText("");
                }
            }

            @Override
            public void onNothingSelected(AdapterView parent) {
            }
        });

        // Any earlier "termOfUse" dialog is removed in the same transaction, so only one is shown
        // at a time. The listener returns false, so the touch is not consumed.
        termsOfUseLinearLayout.setOnTouchListener((touchedView, motionEvent) -> {
            dismissKeyboard();

            FragmentManager fm = getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            Fragment prev = fm.findFragmentByTag("termOfUse");
            if (prev != null) {
                ft.remove(prev);
            }
            ft.addToBackStack(null);
            TermOfUseFragment fragment = new TermOfUseFragment();
            // The handler passed in is the only route by which the terms dialog's answer reaches
            // acceptedTermsOfUse.
            fragment.initialize(new DialogFragmentDismissHandler());
            fragment.show(ft, "termOfUse");

            return false;
        });

        // Started after all listeners are attached, so the issuer-type spinner filled by the
        // task's result already has its selection listener.
        loadSupport();

        return view;
    }

    /**
     * Every failed check adds its message, so one alert lists all problems at once. For example,
     * an empty number plus unaccepted terms gives two lines; only when the list is empty is a
     * request posted.
     */
    private void save() {
        dismissKeyboard();

        IdentityInfo identityInfo = new IdentityInfo();

        List<String> validationMessages = new ArrayList<>();

        IdentityIssuerType issuerType;

        issuerType = (IdentityIssuerType) issuerTypeSpinner.getSelectedItem();

        // A key of 0 counts as no selection, just like a null key or null item; the same rule
        // applies to issued-by and type below.
        if (issuerType != null && issuerType.key != null && issuerType.key != 0)
            identityInfo.issuerType = issuerType.key;
        else
            validationMessages.add(getResources().getString(R.string.Identity_IdentityIssuerTypeInvalidMessage));

        IdentityIssuedBy issuedBy;

        issuedBy = (IdentityIssuedBy) issuedBySpinner.getSelectedItem();

        if (issuedBy != null && issuedBy.key != null && issuedBy.key != 0)
            identityInfo.issuedBy = issuedBy.key;
        else
            validationMessages.add(getResources().getString(R.string.Identity_IdentityIssuedByInvalidMessage));

        IdentityType identityType;

        identityType = (IdentityType) identityTypeSpinner.getSelectedItem();

        if (identityType != null && identityType.key != null && identityType.key != 0)
            identityInfo.type = identityType.key;
        else
            validationMessages.add(getResources().getString(R.string.Identity_IdentityTypeInvalidMessage));

        // The description is required and sent only for a type whose descriptionNeeded is true;
        // otherwise identityInfo.description stays unset.
        if (identityType != null && identityType.descriptionNeeded != null && identityType.descriptionNeeded) {
            if (identityAdditionalDescriptionEditText.getText() != null && identityAdditionalDescriptionEditText.getText().toString().length() > 0)
                identityInfo.description = identityAdditionalDescriptionEditText.getText().toString();
            else
                validationMessages.add(getResources().getString(R.string.Identity_IdentityAdditionalDescriptionInvalidMessage));
        }

        // Only emptiness is rejected; a number made only of spaces has length above 0 and passes.
        if (identityNumberEditText.getText() != null && identityNumberEditText.getText().toString().length() > 0)
            identityInfo.number = identityNumberEditText.getText().toString();
        else
            validationMessages.add(getResources().getString(R.string.Identity_IdentityNumberInvalidMessage));

        if (acceptedTermsOfUse == null || !acceptedTermsOfUse)
            validationMessages.add(getResources().getString(R.string.Identity_TermsOfUseNotAcceptedMessage));

        if (validationMessages.size() > 0) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this.getActivity());
            alertDialog.setTitle(getResources().getString(R.string.Identity_ValidationMessagesTitle));

            StringBuilder messageBuilder = new StringBuilder();

            // The first message starts the builder and each later one is appended after "\n". For
            // example, messages A and B become "A\nB".
            for (int i = 0; i < validationMessages.size(); i++) {
                if (messageBuilder.toString().equals(""))
                    messageBuilder = new StringBuilder(validationMessages.get(i));
                else {
                    messageBuilder.append("\n");
                    messageBuilder.append(validationMessages.get(i));
                }
            }

            alertDialog.setMessage(messageBuilder.toString());


            alertDialog.setNegativeButton(getResources().getString(R.string.Button_Close), (dialog, which) -> dialog.dismiss());

            alertDialog.show();
        } else {
            // Reset before the request so that a failed or still-pending submit never lets
            // onDismiss send a refresh.
            updateSuccessful = false;

            if (updateTask != null) return;

            FutureSessionRequest request = new FutureSessionRequest();
            // The request carries only the visit id, the Accept action, the identity and the
            // account; its description field stays null.
            request.visitId = futureSession.visitId;
            request.action = FutureSessionAction.Accept;
            request.identityInfo = identityInfo;
            request.accountDetails = accountDetails;

            // The status text is set here, but statusView's visibility is not changed in this
            // method.
            statusMessageTextView.setText(R.string.progress_loading);

            updateTask = new FutureSessionUpdateTask();
            updateTask.execute(request);
        }
    }

    private void loadSupport() {
        if (identityInfoSupportTask != null) return;

        identityInfoSupportTask = new IdentityInfoSupportTask();
        identityInfoSupportTask.execute();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Cancelled tasks skip onPostExecute. Their onCancelled clears the field, so a later save
        // can start again; a cancelled load starts again in onStart.
        if (updateTask != null) {
            updateTask.cancel(true);
        }

        if (identityInfoSupportTask != null) {
            identityInfoSupportTask.cancel(true);
            // Cleared here rather than left to onCancelled, so that loadSupport's guard lets
            // onStart start a new task right away.
            identityInfoSupportTask = null;
            reloadSupport = true;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // A load that onStop cancelled starts again.
        if (reloadSupport) {
            reloadSupport = false;
            loadSupport();
        }
    }

    /**
     * Serialized by JsonService and posted by FutureSessionUpdateTask as the body of
     * api/FutureSession.
     */
    protected static class FutureSessionRequest {
        public FutureSessionAction action;
        public Integer visitId;
        public AccountDetails accountDetails;
        public String description;
        public IdentityInfo identityInfo;
    }

    /**
     * A non-null stopInformation marks a failed submit; onPostExecute treats a response without it
     * as success.
     */
    protected static class FutureSessionResponse {
        public String description;
        public StopInformation stopInformation;
    }

    /**
     * doInBackground turns any exception into a response that has a stopInformation message. A
     * network or parse failure therefore shows an alert instead of counting as success.
     */
    protected class FutureSessionUpdateTask extends AsyncTask<FutureSessionRequest, Void, FutureSessionResponse> {
        @Override
        protected FutureSessionResponse doInBackground(FutureSessionRequest... params) {
            FutureSessionRequest request = params[0];

            FutureSessionResponse response = new FutureSessionResponse();

            try {
                JsonService jsonService = JsonService.getInstance();

                String json = jsonService.toJson(request);

                UtilityService util = UtilityService.getInstance();

                String responseJson = util.getHttpPost("api/FutureSession", json);

                // The parsed object is returned directly, so whether the submit succeeded depends
                // only on the server's stopInformation field.
                return jsonService.fromJson(responseJson, FutureSessionResponse.class);
            } catch (Exception ex) {
                Log.e(TAG, "Error checking for upgrade", ex);
                response = new FutureSessionResponse();
                response.stopInformation = new StopInformation();
                response.stopInformation.message = getString(R.string.upgrade_check_failed);
            }

            return response;
        }

        @Override
        protected void onPostExecute(FutureSessionResponse result) {
            // Cleared first, so save can post again after an error alert has been shown.
            updateTask = null;

            // A null result, such as a null parse result, changes nothing and shows no alert.
            if (result != null) {
                if (result.stopInformation != null)
                    CustomAlertBoxFragment.show(getActivity(), result.stopInformation.message != null ? result.stopInformation.message : "Error Occurred.");
                else {
                    updateSuccessful = true;
                    // updateSuccessful must be set before dismiss, because dismissing runs
                    // onDismiss, which reads the flag to send the refresh.
                    dismiss();
                }
            }
        }

        @Override
        protected void onCancelled() {
            updateTask = null;
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // Dismissing through Cancel or after a failed submit leaves updateSuccessful false, so no
        // message is sent.
        if (updateSuccessful && handler != null) {
            Message message = handler.obtainMessage();
            message.obj = "refresh";
            handler.sendMessage(message);
        }
    }

    /**
     * It makes a GET to api/FutureSession/IdentityInfo. On failure it returns an object with a
     * message and no issuerTypes, and onPostExecute shows that message in an alert.
     */
    protected class IdentityInfoSupportTask extends AsyncTask<UpgradeCheckRequest, Void, IdentityInfoSupport> {
        @Override
        protected IdentityInfoSupport doInBackground(UpgradeCheckRequest... params) {

            // Created before the call so the catch block has an object on which to set the error
            // message.
            IdentityInfoSupport support = new IdentityInfoSupport();

            try {
                String responseJson = utilityService.getHttpGet(null, null, "api/FutureSession/IdentityInfo");

                JsonService jsonService = JsonService.getInstance();

                support = jsonService.fromJson(responseJson, IdentityInfoSupport.class);
            } catch (Exception ex) {
                Log.e(TAG, "Error checking for upgrade", ex);
                support.message = getString(R.string.upgrade_check_failed);
            }

            return support;
        }

        @Override
        protected void onPostExecute(final IdentityInfoSupport result) {
            identityInfoSupportTask = null;

            if (result != null) {
                // A response without issuerTypes is reported with whatever message it carries, and
                // the spinner stays unfilled.
                if (result.issuerTypes != null)
                    spinnerService.fillIdentityIssuerTypeSpinner(issuerTypeSpinner, result.issuerTypes);
                else
                    CustomAlertBoxFragment.show(getActivity(), result.message);
            }
        }

        @Override
        protected void onCancelled() {
            identityInfoSupportTask = null;
        }
    }

    /**
     * Given to TermOfUseFragment in the terms touch listener; each message it handles replaces the
     * previous acceptance state.
     */
    private class DialogFragmentDismissHandler extends Handler {
        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);

            // Starts from not accepted. Only a message whose obj reads "accept", received while
            // attached, marks the terms accepted; detached, no label is set.
            acceptedTermsOfUse = false;

            if (message != null && message.obj != null && getActivity() != null) {
                if (message.obj.toString().equals("accept")) {
                    acceptedTermsOfUse = true;

                    termsOfUseTextView.setText(getResources().getString(R.string.Identity_TermsOfUseAcceptedLabel));
                } else
                    termsOfUseTextView.setText(getResources().getString(R.string.Identity_TermsOfUseNotAcceptedLabel));
            } else if (getActivity() != null)
                termsOfUseTextView.setText(getResources().getString(R.string.Identity_TermsOfUseNotAcceptedLabel));
        }
    }
}
