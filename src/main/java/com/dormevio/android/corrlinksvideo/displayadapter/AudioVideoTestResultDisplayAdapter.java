package com.dormevio.android.corrlinksvideo.displayadapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.dormevio.android.corrlinksvideo.R;
import com.dormevio.android.corrlinksvideo.client.AudioVideoTestResult;

import java.util.List;

/// <summary>
/// Displays audio/video test results
/// </summary>
///
public class AudioVideoTestResultDisplayAdapter  extends ArrayAdapter<AudioVideoTestResult> {

    private final List<AudioVideoTestResult> objects;
    private final LayoutInflater inflater;

    public AudioVideoTestResultDisplayAdapter(final Activity context, final int textViewResourceId, final List<AudioVideoTestResult> objects) {
        super(context, textViewResourceId, objects);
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
            rowView = inflater.inflate(R.layout.audiovideo_result_display, null);
            ViewHolder viewHolder = new ViewHolder();
            // Store the holder as the row's tag so a recycled row skips the findViewById lookups.
            // getView casts the tag back, so every row view must come from this branch.
            viewHolder.detailTextView = rowView.findViewById(R.id.detailTextView);
            viewHolder.infoTextView = rowView.findViewById(R.id.infoTextView);
            rowView.setTag(viewHolder);
        }

        // Fill in the data of item on the list for display
        //
        ViewHolder holder = (ViewHolder) rowView.getTag();
        AudioVideoTestResult result = objects.get(position);
        // A null caption or result is shown as empty text, so a recycled row never keeps the
        // previous item's text.
        holder.detailTextView.setText(result.caption != null ? result.caption : "");
        holder.infoTextView.setText(result.result != null ? result.result : "");

        // Set Text color depending on successful or not
        //
        if (result.successful != null && result.successful) {
            holder.infoTextView.setTextColor(Color.rgb(0,112,0));
        }
        else {
            holder.infoTextView.setTextColor(Color.RED);
        }

        return rowView;
    }

    /** Since view is rendered so frequently and performance is key when scrolling, use a view holder pattern
     */
    static class ViewHolder {
        public TextView detailTextView;
        public TextView infoTextView;
    }
}
