/*
 * Shows one scheduled future visit in a dialog, with its inmate, date, time, status and a list of
 * allowed actions. Action 1 opens IdentityFragment. Actions 2 and 3 ask for confirmation, then
 * post a Reject or Cancel request to api/FutureSession on an AsyncTask. On success the dialog
 * dismisses itself, and onDismiss sends "refresh" to the handler given to initialize. The visit
 * and account come from initialize or, after recreation, from the fragment arguments. updateTask
 * lets at most one request run at a time.
 */
package com.dormevio.android.corrlinksvideo.fragments;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dormevio.android.corrlinksvideo.R;
import com.dormevio.android.corrlinksvideo.client.AccountDetails;
import com.dormevio.android.corrlinksvideo.client.FutureSession;
import com.dormevio.android.corrlinksvideo.client.FutureSessionAction;
import com.dormevio.android.corrlinksvideo.client.IdentityInfo;
import com.dormevio.android.corrlinksvideo.client.JsonService;
import com.dormevio.android.corrlinksvideo.client.StopInformation;
import com.dormevio.android.corrlinksvideo.client.UtilityService;
import com.dormevio.android.corrlinksvideo.common.CustomAlertBoxFragment;
import com.dormevio.android.corrlinksvideo.displayadapter.FutureActionsDisplayAdapter;

import java.text.DateFormat;

public class FutureSessionFragment extends FragmentBase
{
    private static final String TAG = FutureSessionFragment.class.getCanonicalName();
    /**
     * Non-null only while a request is running. The reject and cancel methods refuse to start a
     * second request while it is set.
     */
    private FutureSessionUpdateTask updateTask = null;

    private LinearLayout futureActionsLinearLayout;
    private ListView actionsListView;
    private TextView inmateNameTextView;
    private TextView inmateNumberTextView;
    private TextView visitDateTextView;
    private TextView visitTimeTextView;
    private TextView scheduledTextView;

    /**
     * Becomes true only after a successful update, or after the identity dialog reports "refresh".
     * onDismiss reads it to decide whether to notify the handler.
     */
    private Boolean updateSuccessful = false;
    /**
     * Not restored after recreation, so onDismiss then sends no message.
     */
    Handler handler;
    private FutureSession futureSession;
    private AccountDetails accountDetails;

    /**
     * Returns this so it can be chained after the constructor. The visit and account are kept in
     * the arguments too, so a fragment the system recreates still has them; the handler is not.
     */
    public FutureSessionFragment initialize(Handler handler, FutureSession futureSession, AccountDetails accountDetails)
    {
        this.handler = handler;
        this.futureSession = futureSession;
        this.accountDetails = accountDetails;
        Bundle args = new Bundle();
        args.putString("futureSession", JsonService.getInstance().toJson(futureSession));
        args.putParcelable("accountDetails", accountDetails);
        setArguments(args);

        return this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState)
    {
        View fragmentView = inflater.inflate(R.layout.future_session, parent, false);
        // Fields are null only when the system recreated the fragment without initialize. The
        // visit is then parsed back from the JSON that initialize stored, and the account is read
        // back as a Parcelable.
        if (futureSession == null) {
            futureSession = JsonService.getInstance().fromJson(getArguments().getString("futureSession"), FutureSession.class);
            accountDetails = getArguments().getParcelable("accountDetails");
        }

        getDialog().setTitle(R.string.Dashboard_FutureSessionSectionHeader);
        dismissKeyboard();

        this.formView = fragmentView.findViewById(R.id.form_view);
        this.statusView = fragmentView.findViewById(R.id.status_layout);
        this.statusMessageTextView = fragmentView.findViewById(R.id.status_message);
        this.inmateNameTextView = fragmentView.findViewById(R.id.inmateNameTextView);
        this.inmateNumberTextView = fragmentView.findViewById(R.id.inmateNumberTextView);
        this.visitDateTextView = fragmentView.findViewById(R.id.visitDateTextView);
        this.visitTimeTextView = fragmentView.findViewById(R.id.visitTimeTextView);
        this.scheduledTextView = fragmentView.findViewById(R.id.scheduledTextView);
        this.actionsListView = fragmentView.findViewById(R.id.actionsListView);
        this.futureActionsLinearLayout = fragmentView.findViewById(R.id.futureActionsLinearLayout);

        // Declare listener to handle button clicks
        fragmentView.findViewById(R.id.cancelButton).setOnClickListener(v -> dismiss());

        // Runs last because it needs futureSession restored and all the views bound.
        refreshScreen();
        return fragmentView;
    }

    private void refreshScreen()
    {
        // A missing field is shown as a single space.
        String inmateNumber = futureSession.inmateNumber != null ? futureSession.inmateNumber : " ";
        String inmateName = futureSession.inmateName != null ? futureSession.inmateName : " ";
        // The date uses the SHORT style and the time the LONG style of the device's default
        // locale. Both are skipped when visitDate is null.
        String date = futureSession.visitDate != null ? DateFormat.getDateInstance(DateFormat.SHORT).format(futureSession.visitDate.toDate()) : " ";
        String time = futureSession.visitDate != null ? DateFormat.getTimeInstance(DateFormat.LONG).format(futureSession.visitDate.toDate()) : " ";
        String scheduledText = futureSession.statusMessage != null ? futureSession.statusMessage : " ";

        inmateNameTextView.setText(inmateName);
        inmateNumberTextView.setText(inmateNumber);
        visitDateTextView.setText(date);
        visitTimeTextView.setText(time);
        scheduledTextView.setText(scheduledText);

        // With no actions, the section is hidden and no list or click listener is set up.
        if (futureSession.actions == null || futureSession.actions.size() <= 0)
        {
            futureActionsLinearLayout.setVisibility(View.GONE);
            return;
        }

        futureActionsLinearLayout.setVisibility(View.VISIBLE);
        FutureActionsDisplayAdapter adapter = new FutureActionsDisplayAdapter(getActivity(), R.layout.simple_list_item, futureSession.actions);
        actionsListView.setAdapter(adapter);
        // Must follow setAdapter, because setDynamicHeight measures the adapter's rows.
        setDynamicHeight(actionsListView);

        actionsListView.setOnItemClickListener((parent, view, position, id) ->
        {
            // Each row is an Integer code: 1 opens the identity dialog, 2 confirms a reject, 3
            // confirms a cancel, and any other code shows an error toast.
            Integer futureAction = (Integer)parent.getItemAtPosition(position);
            if (futureAction == 1)
            {
                android.app.FragmentManager fragmentManager = getFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();

                // Any identity dialog already shown is removed in this transaction. The new
                // IdentityFragment reports back through a DialogFragmentDismissHandler bound to
                // this fragment.
                Fragment previousDialog = fragmentManager.findFragmentByTag("identity");
                if (previousDialog != null)
                {
                    transaction.remove(previousDialog);
                }
                transaction.addToBackStack(null);

                IdentityFragment fragment = new IdentityFragment();
                fragment.initialize(new DialogFragmentDismissHandler(), futureSession, accountDetails);
                fragment.show(transaction, "identity");
            }
            else if (futureAction == 2)
            {
                new AlertDialog.Builder(getActivity())
                    .setTitle(getResources().getString(R.string.FutureSession_RejectConfirmTitle))
                    .setMessage(getResources().getString(R.string.FutureSession_RejectConfirmMessage))
                    .setNegativeButton(getResources().getString(R.string.Button_AbortRejectSession), (dialog, which) -> dialog.dismiss())
                    .setPositiveButton(Html.fromHtml("<font color='#C90718'>" + getResources().getString(R.string.Button_ConfirmRejectSession) + "</font>"), (dialog, which) -> rejectSession())
                    .show();
            }
            else if (futureAction == 3)
            {
                new AlertDialog.Builder(getActivity())
                    .setTitle(getResources().getString(R.string.FutureSession_CancelConfirmTitle))
                    .setMessage(getResources().getString(R.string.FutureSession_CancelConfirmMessage))
                    .setNegativeButton(getResources().getString(R.string.Button_AbortCancelSession), (dialog, which) -> dialog.dismiss())
                    .setPositiveButton(Html.fromHtml("<font color='#C90718'>" + getResources().getString(R.string.Button_ConfirmCancelSession) + "</font>"), (dialog, which) -> cancelSession())
                    .show();
            }
            else
            {
                Toast.makeText(getActivity(), "Error Occurred.", Toast.LENGTH_LONG).show();
            }
        });
    }

    private void rejectSession()
    {
        // Progress is shown and the success flag reset before the in-flight check. A tap while a
        // request is running therefore shows progress again and returns without sending anything.
        showProgress(true);
        updateSuccessful = false;

        if (updateTask != null)
        {
            return;
        }

        // Only visitId, action and account are filled in. identityInfo and description stay null.
        FutureSessionRequest request = new FutureSessionRequest();
        request.visitId = futureSession.visitId;
        request.action = FutureSessionAction.Reject;
        request.accountDetails = accountDetails;

        statusMessageTextView.setText(R.string.progress_loading);
        // onPostExecute hides the progress.
        updateTask = new FutureSessionUpdateTask();
        updateTask.execute(request);
    }

    private void cancelSession()
    {
        // Same sequence as rejectSession, but it sends FutureSessionAction.Cancel.
        showProgress(true);
        updateSuccessful = false;

        if (updateTask != null)
        {
            return;
        }

        FutureSessionRequest request = new FutureSessionRequest();
        request.visitId = futureSession.visitId;
        request.action = FutureSessionAction.Cancel;
        request.accountDetails = accountDetails;

        statusMessageTextView.setText(R.string.progress_loading);
        // onPostExecute hides the progress.
        updateTask = new FutureSessionUpdateTask();
        updateTask.execute(request);
    }

    @Override
    public void onStop()
    {
        super.onStop();
        if (updateTask != null)
        {
            // Cancelling makes AsyncTask call onCancelled instead of onPostExecute, which clears
            // updateTask.
            updateTask.cancel(true);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        super.onDismiss(dialog);
        // The handler is told to refresh only after a successful update, and only if one was
        // supplied.
        if (updateSuccessful)
        {
            if (handler != null)
            {
                Message returnMsg = handler.obtainMessage();
                returnMsg.obj = "refresh";
                handler.sendMessage(returnMsg);
            }
        }
    }

    /**
     * The background step serialises the request, posts it and parses the reply. Any exception is
     * turned into a response that carries stopInformation, so onPostExecute shows an alert instead
     * of the task failing.
     */
    protected class FutureSessionUpdateTask extends AsyncTask<FutureSessionRequest, Void, FutureSessionResponse>
    {
        @Override
        protected FutureSessionResponse doInBackground(FutureSessionRequest... params)
        {
            FutureSessionRequest request = params[0];

            try
            {
                String requestJson = JsonService.getInstance().toJson(request);
                String responseJson = UtilityService.getInstance().getHttpPost("api/FutureSession", requestJson);
                return JsonService.getInstance().fromJson(responseJson, FutureSessionResponse.class);
            }
            catch (Exception ex)
            {
                Log.e(TAG, "Error checking for future session", ex);

                StopInformation stopInfo = new StopInformation();
                stopInfo.message = FutureSessionFragment.this.getString(R.string.upgrade_check_failed);

                FutureSessionResponse errorResponse = new FutureSessionResponse();
                errorResponse.stopInformation = stopInfo;
                return errorResponse;
            }
        }

        @Override
        protected void onPostExecute(final FutureSessionResponse response)
        {
            // Runs on the main thread. It clears updateTask first, so a later request can start,
            // then hides the progress view.
            updateTask = null;
            showProgress(false);

            if (response == null)
            {
                return;
            }

            // A non-null stopInformation means failure, and a null message falls back to "Error
            // Occurred.". Success sets the flag and then dismisses, which lets onDismiss notify
            // the handler.
            if (response.stopInformation != null)
            {
                String message = response.stopInformation.message != null ? response.stopInformation.message : "Error Occurred.";
                CustomAlertBoxFragment.show(getActivity(), message);
            }
            else
            {
                updateSuccessful = true;
                dismiss();
            }
        }

        @Override
        protected void onCancelled()
        {
            updateTask = null;
        }
    }

    /**
     * Serialised by JsonService into the body of the POST request.
     */
    protected static class FutureSessionRequest
    {
        public FutureSessionAction action;
        public Integer visitId;
        public IdentityInfo identityInfo;
        public AccountDetails accountDetails;
        public String description;
    }

    /**
     * A present stopInformation marks a failed request, and its absence marks success.
     */
    protected static class FutureSessionResponse
    {
        public String description;
        public StopInformation stopInformation;
    }

    /**
     * Receives the result of IdentityFragment. "refresh" marks success and dismisses this dialog,
     * which passes the refresh on to this fragment's own handler through onDismiss. Any other
     * object shows an error alert. Messages are ignored while the fragment is detached.
     */
    private class DialogFragmentDismissHandler extends Handler
    {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            if (msg == null || msg.obj == null || getActivity() == null)
            {
                return;
            }

            if (msg.obj.toString().equals("refresh"))
            {
                updateSuccessful = true;
                dismiss();
            }
            else
            {
                CustomAlertBoxFragment.show(getActivity(), "An error has occurred. Please refresh and try again.");
            }
        }
    }
}
