package com.dormevio.android.corrlinksvideo.displayadapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.dormevio.android.corrlinksvideo.R;
import com.dormevio.android.corrlinksvideo.client.NetworkTestResult;

import java.util.List;

/// <summary>
/// Displays network test results
/// </summary>
///
public class NetworkResultsDisplayAdapter  extends ArrayAdapter<NetworkTestResult> {

    private final List<NetworkTestResult> objects;
    /**
     * Kept as an Activity because AlertDialog.Builder needs a window context to show the info
     * dialog.
     */
    private final Activity context;
    private final LayoutInflater inflater;

    public NetworkResultsDisplayAdapter(final Activity context, final int textViewResourceId, final List<NetworkTestResult> objects) {
        super(context, textViewResourceId, objects);
        this.context = context;
        this.objects = objects;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {

        // Reuse a view always even when scrolling list view
        //
        View rowView = convertView;

        // Create a new layout view if not yet created
        //
        if (rowView == null) {
            rowView = inflater.inflate(R.layout.network_result_display, null);
            ViewHolder viewHolder = new ViewHolder();
            // The info button's click listener is set on every bind, not here. That way a recycled
            // row opens the dialog for the item it now shows, with its caption as a black title
            // and its information as the message.
            viewHolder.infoImageButton = rowView.findViewById(R.id.infoImageButton);
            viewHolder.detailTextView = rowView.findViewById(R.id.detailTextView);
            viewHolder.infoTextView = rowView.findViewById(R.id.infoTextView);
            rowView.setTag(viewHolder);
        }

        // Fill in the data of item on the list for display
        //
        ViewHolder holder = (ViewHolder) rowView.getTag();
        NetworkTestResult result = objects.get(position);
        // A null caption or result is shown as empty text, so recycled rows drop the previous
        // item's text.
        holder.detailTextView.setText(result.caption != null ? result.caption : "");
        holder.infoTextView.setText(result.result != null ? result.result : "");

        // Set Text color depending on successful or not
        //
        if (result.successful != null && result.successful) {
            holder.infoTextView.setTextColor(Color.rgb(0, 112, 0));
        }
        else {
            holder.infoTextView.setTextColor(Color.RED);
        }

        // Display the result information when clicked
        //
        holder.infoImageButton.setOnClickListener(view -> new AlertDialog.Builder(context)
                .setTitle(Html.fromHtml("<font color='#000000'>" + result.caption + "</font>"))
                .setMessage(result.information)
                .setPositiveButton(context.getString(R.string.Button_Close), (dialog, which) -> { })
                .show());

        return rowView;
    }

    /** Since view is rendered so frequently and performance is key when scrolling, use a view holder pattern
     */
    static class ViewHolder {
        /**
         * Opens the information dialog for the row's current result.
         */
        public ImageButton infoImageButton;
        public TextView detailTextView;
        public TextView infoTextView;
    }
}
