package com.dormevio.android.corrlinksvideo.displayadapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.dormevio.android.corrlinksvideo.R;

import java.util.List;

/// <summary>
/// Displays possible action items a user can perform
/// </summary>
///
public class FutureActionsDisplayAdapter  extends ArrayAdapter<Integer> {

    private final List<Integer> objects;
    /**
     * Kept so getActionName can resolve the label strings.
     */
    private final Context context;
    private final LayoutInflater inflater;

    public FutureActionsDisplayAdapter(final Context context, final int textViewResourceId, final List<Integer> objects) {
        super(context, textViewResourceId, objects);
        this.context = context;
        this.objects = objects;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Maps an action code to its label: 1 accept, 2 reject, 3 cancel. Any other code gives an
     * empty string, and a null code throws when the switch unboxes it.
     */
    public String getActionName(Integer action) {

        String actionName = "";
        switch (action) {
            case 1:
                actionName = context.getString(R.string.FutureSession_AcceptActionLabel);
                break;
            case 2:
                actionName = context.getString(R.string.FutureSession_RejectActionLabel);
                break;
            case 3:
                actionName = context.getString(R.string.FutureSession_CancelActionLabel);
                break;
        }

        return actionName;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {

        // Reuse a view always even when scrolling list view
        //
        View rowView = convertView;

        // Create a new layout view if not yet created
        //
        if (rowView == null) {
            rowView = inflater.inflate(R.layout.simple_list_item, null);
            ViewHolder viewHolder = new ViewHolder();
            // The holder goes into the tag so recycled rows reuse this lookup.
            viewHolder.textView1 = rowView.findViewById(R.id.text1);
            rowView.setTag(viewHolder);
        }

        // Fill in the data of item on the list for display
        //
        ViewHolder holder = (ViewHolder) rowView.getTag();
        // A code with no label renders as a blank row rather than failing.
        String action = getActionName(objects.get(position));
        holder.textView1.setText(action);

        return rowView;
    }

    /** Since view is rendered so frequently and performance is key when scrolling, use a view holder pattern
     */
    static class ViewHolder {
        public TextView textView1;
    }
}
