/*
 * When its view is created, ends the test on the TestState from the arguments, asks the hosting
 * BaseTestActivity to store the results, and then fills the screen. The screen has an HTML summary
 * whose text and colour depend on whether all tests succeeded or a speed-test store message
 * exists, plus list views for network results and audio/video results. Each results section is
 * shown only when its list is non-empty, and each list view is given its full content height so
 * all rows are laid out at once. updateListViews uses the view fields assigned in onCreateView, so
 * it works only after the view has been inflated.
 */
package com.dormevio.android.corrlinksvideo.fragments;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.dormevio.android.corrlinksvideo.R;
import com.dormevio.android.corrlinksvideo.activities.BaseTestActivity;
import com.dormevio.android.corrlinksvideo.activities.MainActivity;
import com.dormevio.android.corrlinksvideo.client.TestState;
import com.dormevio.android.corrlinksvideo.displayadapter.AudioVideoTestResultDisplayAdapter;
import com.dormevio.android.corrlinksvideo.displayadapter.NetworkResultsDisplayAdapter;

import java.util.logging.Logger;

/** Results of the tests  */
public class TestResultsFragment extends Fragment {

    private static final String ARG_TEST_STATE = "testState";

    private static final Logger logger = Logger.getLogger(MainActivity.class.getName());
    private TextView resultsFooterTextView;
    private TextView networkResultsFooterTextView;
    private TextView audioVideoResultsFooterTextView;

    private TextView summaryTextView;
    private ListView networkResultsListView;
    private ListView audioVideoResultsListView;

    private LinearLayout networkResultsLinearLayout;
    private LinearLayout audioVideoResultsLinearLayout;


    /**
     * Stores the TestState as a Parcelable argument; onCreateView, listViewExists,
     * createSummaryLabelText and updateListViews all read it back from there.
     */
    public static Fragment newInstance(final TestState testState)
    {
        TestResultsFragment fragment = new TestResultsFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_TEST_STATE, testState);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        getActivity().setTitle(R.string.Test_ResultsSectionHeader);

        View view = inflater.inflate(R.layout.test_results, container, false);

        Toolbar mToolbar = view.findViewById(R.id.toolbar);
        View mContentView = view.findViewById(R.id.dashboard_form);
        View mStatusView = view.findViewById(R.id.status_layout);
        TextView mStatusMessageView = view.findViewById(R.id.status_message);
        LinearLayout resultsLinearLayout = view.findViewById(R.id.resultsLinearLayout);
        networkResultsLinearLayout = view.findViewById(R.id.networkResultsLinearLayout);
        audioVideoResultsLinearLayout = view.findViewById(R.id.audioVideoResultsLinearLayout);
        // In the layout, the summary text view has the id resultsListView.
        summaryTextView = view.findViewById(R.id.resultsListView);

        networkResultsListView = view.findViewById(R.id.networkResultsListView);

        audioVideoResultsListView = view.findViewById(R.id.audioVideoResultsListView);
        Button doneButton = view.findViewById(R.id.doneButton);
        doneButton.setOnClickListener(clickedView -> getActivity().finish());

        // endTest runs before the activity is asked to store results; a missing TestState skips
        // only this step.
        TestState testState = getArguments().getParcelable(ARG_TEST_STATE);
        if (testState != null) {
            testState.endTest();
        }
        // Store the results through the activity
        BaseTestActivity activity = (BaseTestActivity)getActivity();
        // The host has to be a BaseTestActivity, otherwise the cast above throws.
        if (activity != null) {
            activity.storeTestResults();
        }

        // Runs after the view fields above are assigned, because it writes to them.
        updateListViews();

        return view;
    }

    /**
     * Sums the measured height of every row plus a divider between each pair of rows, then fixes
     * the list to that height. For example, 3 rows of 100px with 2px dividers give 300 + 2 × 2 =
     * 304px. A list with no adapter is left unchanged.
     */
    public static void setDynamicHeight(ListView listView) {
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            // pre-condition
            return;
        }

        int totalHeight = 0;
        int listViewWidth = listView.getWidth();
        // In UNSPECIFIED mode the width is only a hint, so each row is measured at its natural
        // size.
        int widthSpecs = View.MeasureSpec.makeMeasureSpec(listViewWidth, View.MeasureSpec.UNSPECIFIED);
        for (int i=0; i < listAdapter.getCount(); i++) {
            // With a null convertView, the adapter builds a new row view for every measurement.
            View view = listAdapter.getView(i, null, listView);
            view.measure(widthSpecs, View.MeasureSpec.UNSPECIFIED);
            totalHeight += view.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
        listView.setLayoutParams(params);
        listView.requestLayout();
    }

    /**
     * Each results section is visible only when its list exists and is non-empty; a null TestState
     * hides both sections.
     */
    public void listViewExists() {
        TestState testState = getArguments().getParcelable(ARG_TEST_STATE);
        if (testState != null
                && testState.audioVideoTestResults != null
                && testState.audioVideoTestResults.size() > 0) {
            audioVideoResultsLinearLayout.setVisibility(View.VISIBLE);
        } else {
            audioVideoResultsLinearLayout.setVisibility(View.GONE);
        }

        if (testState != null
                && testState.networkTestResults != null
                && testState.networkTestResults.size() > 0) {
            networkResultsLinearLayout.setVisibility(View.VISIBLE);
        } else {
            networkResultsLinearLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Returns green HTML with a bold note when getAllTestsSucceeded is TRUE; a null or false value
     * falls through to the failure text. On the two failure paths it also sets the summary text
     * colour to red, while the success path leaves the colour alone and relies on the font tag.
     * deviceName is Build.MANUFACTURER and Build.MODEL joined by a hyphen.
     */
    private String createSummaryLabelText() {
        TestState testState = getArguments().getParcelable(ARG_TEST_STATE);
        String deviceName = Build.MANUFACTURER + "-" + Build.MODEL;
        StringBuilder stringBuilder = new StringBuilder();
        if (testState.getAllTestsSucceeded() != null && testState.getAllTestsSucceeded()) {
            return stringBuilder
                    .append("<font color='#007000'>")
                    .append(getResources().getString(R.string.Test_PassedMessage, deviceName))
                    .append("</font>")
                    .append("<br><br>")
                    .append("<b>")
                    .append(getResources().getString(R.string.Test_PassedPleaseNoteMessage))
                    .append("</b>")
                    .append(" ")
                    .append(getResources().getString(R.string.Test_PassedRetestMessage, deviceName))
                    .toString();
        } else if (testState.storeSpeedTestResultResponse != null
                && testState.storeSpeedTestResultResponse.message != null) {
            // The server's speed-test store message is used as it is, and the caller parses it as
            // HTML.
            stringBuilder
                    .append(testState.storeSpeedTestResultResponse.message);
            summaryTextView.setTextColor(Color.RED);
        } else {
            stringBuilder
                    .append(getResources().getString(R.string.Test_FailureMessage));
            summaryTextView.setTextColor(Color.RED);
        }
        return stringBuilder.toString();
    }

    /**
     * Sets section visibility first, then the summary, then attaches an adapter to each non-empty
     * list and sizes it; empty lists get no adapter.
     */
    public void updateListViews()
    {
        listViewExists();
        TestState testState = getArguments().getParcelable(ARG_TEST_STATE);

        summaryTextView.setText(Html.fromHtml(createSummaryLabelText()));
        if (testState != null
                && testState.networkTestResults != null
                && testState.networkTestResults.size() > 0) {
            NetworkResultsDisplayAdapter networkResultsDisplayAdapter = new NetworkResultsDisplayAdapter(getActivity(), R.layout.network_result_display, testState.networkTestResults);
            networkResultsListView.setAdapter(networkResultsDisplayAdapter);
            // Sized only after the adapter is attached, because setDynamicHeight measures rows
            // through that adapter.
            setDynamicHeight(networkResultsListView);
        }

        if (testState != null
                && testState.audioVideoTestResults != null
                && testState.audioVideoTestResults.size() > 0) {
            AudioVideoTestResultDisplayAdapter audioVideoTestResultDisplayAdapter = new AudioVideoTestResultDisplayAdapter(getActivity(), R.layout.audiovideo_result_display, testState.audioVideoTestResults);
            audioVideoResultsListView.setAdapter(audioVideoTestResultDisplayAdapter);
            setDynamicHeight(audioVideoResultsListView);
        }
    }
}
