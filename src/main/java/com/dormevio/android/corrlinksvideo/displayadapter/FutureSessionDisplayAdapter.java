/*
 * Builds one list row per future session: a detail line "number - name", an info line "date -
 * status", and a dot shown only when the session's actions contain 1. getView inflates
 * future_session_display only when no recycled row is passed. It stores the three child views in a
 * ViewHolder tag, then refills every field on each call so a reused row never shows another
 * session's text or dot.
 */
package com.dormevio.android.corrlinksvideo.displayadapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dormevio.android.corrlinksvideo.R;
import com.dormevio.android.corrlinksvideo.client.FutureSession;

import java.text.DateFormat;
import java.util.List;

/// <summary>
/// Displays future sessions
/// </summary>
///
public class FutureSessionDisplayAdapter  extends ArrayAdapter<FutureSession> {

    /**
     * Read by position in getView; this same list is also handed to the ArrayAdapter superclass.
     */
    private final List<FutureSession> objects;
    private final LayoutInflater inflater;

    public FutureSessionDisplayAdapter(final Context context, final int textViewResourceId, final List<FutureSession> objects) {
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
            rowView = inflater.inflate(R.layout.future_session_display, null);
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.unReadImageView = rowView.findViewById(R.id.unReadImageView);
            viewHolder.detailTextView = rowView.findViewById(R.id.detailTextView);
            viewHolder.infoTextView = rowView.findViewById(R.id.infoTextView);
            // The holder tag lets later calls that reuse this row skip the findViewById lookups.
            rowView.setTag(viewHolder);
        }

        // Fill in the data of item on the list for display
        //
        ViewHolder holder = (ViewHolder) rowView.getTag();

        FutureSession session = objects.get(position);

        // A missing field falls back to a single space rather than an empty string, so the joined
        // text keeps its " - " separator; a null name with number "A1" shows "A1 -  ".
        String inmateNumber = " ";
        if (session.inmateNumber != null)
            inmateNumber = session.inmateNumber;

        String inmateName = " ";
        if (session.inmateName != null)
            inmateName = session.inmateName;

        // Formatted with a short date style and a long time style in the default locale, after
        // converting visitDate with toDate().
        String visitDate = " ";
        if (session.visitDate != null)
            visitDate = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.LONG).format(session.visitDate.toDate());

        String statusMessage = " ";
        if (session.statusMessage != null)
            statusMessage = session.statusMessage;

        // Show blue dot if unread
        if (session.actions.contains(1)) {
            ((ViewHolder) rowView.getTag()).unReadImageView.setVisibility(View.VISIBLE);
        } else {
            ((ViewHolder) rowView.getTag()).unReadImageView.setVisibility(View.GONE);
        }

        String detail = inmateNumber + " - " + inmateName;
        holder.detailTextView.setText(detail);

        String info = visitDate + " - " + statusMessage;
        holder.infoTextView.setText(info);

        return rowView;
    }

    /** Since view is rendered so frequently and performance is key when scrolling, use a view holder pattern
     */
    static class ViewHolder {
        /**
         * Set VISIBLE when the session's actions include 1, otherwise GONE so the hidden dot takes
         * no space in the row.
         */
        public ImageView unReadImageView;
        public TextView detailTextView;
        public TextView infoTextView;
    }
}
