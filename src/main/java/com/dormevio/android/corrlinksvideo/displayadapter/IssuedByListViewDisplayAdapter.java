package com.dormevio.android.corrlinksvideo.displayadapter;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.dormevio.android.corrlinksvideo.R;
import com.dormevio.android.corrlinksvideo.client.IdentityIssuedBy;

import java.util.List;

/// <summary>
/// Displays issued by list in a drop down spinner
/// </summary>
///
public class IssuedByListViewDisplayAdapter  extends ArrayAdapter<IdentityIssuedBy> {

    private final List<IdentityIssuedBy> objects;
    private final LayoutInflater inflater;

    public IssuedByListViewDisplayAdapter(final Context context, final int textViewResourceId, final List<IdentityIssuedBy> objects) {
        super(context, textViewResourceId, objects);
        this.objects = objects;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * A spinner calls getView for the closed selection and getDropDownView for each row of the
     * open list. Both share one layout and holder.
     */
    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {

        // Normal view
        //
        return this.getViewInternal(position, convertView, parent, false);
    }

    @Override
    public View getDropDownView(final int position, final View convertView, final ViewGroup parent) {
        // Drop down view
        //
        return this.getViewInternal(position, convertView, parent, true);
    }

    /**
     * The same row layout serves both modes, and isDropDown only adds spacing.
     */
    private View getViewInternal(final int position, final View convertView, final ViewGroup parent, final boolean isDropDown) {

        // Reuse a view always even when scrolling list view
        //
        View rowView = convertView;

        // Create a new layout view if not yet created
        //
        if (rowView == null) {
            rowView = inflater.inflate(R.layout.simple_texview_right, null);
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.textView1 = rowView.findViewById(R.id.text1);
            // The holder in the tag lets recycled rows skip findViewById.
            rowView.setTag(viewHolder);
        }

        // Fill in the data of item on the list for display
        //
        ViewHolder holder = (ViewHolder) rowView.getTag();

        // If viewing this in drop down list
        //
        if (isDropDown) {
            // Set some layout options for printing
            //
            holder.textView1.setMinHeight(90);
            // In the open list, rows get a minimum height of 90 and padding of 10 on each side,
            // all in pixels. Text is left-aligned and vertically centred, while the closed spinner
            // keeps the layout's own settings.
            holder.textView1.setPadding(10, 10, 10, 10);
            holder.textView1.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        }

        // Fill in the data of item on the list
        //
        IdentityIssuedBy issuedBy = objects.get(position);
        // Shows the item's name as is, with no fallback text.
        holder.textView1.setText(issuedBy.name);

        return rowView;
    }

    /** Since view is rendered so frequently and performance is key when scrolling, use a view holder pattern
     */
    static class ViewHolder {
        public TextView textView1;
    }
}
