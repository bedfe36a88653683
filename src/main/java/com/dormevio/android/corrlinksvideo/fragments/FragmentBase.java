/*
 * Abstract dialog-fragment base that the screens extend to share common behaviour. Attaching
 * fetches the UtilityService instance, and helpers show a tagged dialog, hide the soft keyboard,
 * size a ListView to the full height of its rows, and cross-fade a progress view against the form
 * view. Subclasses must assign statusView and formView, usually in onCreateView, before they call
 * showProgress.
 */
package com.dormevio.android.corrlinksvideo.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dormevio.android.corrlinksvideo.activities.MainActivity;
import com.dormevio.android.corrlinksvideo.client.UtilityService;

public abstract class FragmentBase extends DialogFragment
{
    /*
     THIS IS THE BASE CLASS FOR ALL FRAGMENTS AND CONTAINS METHODS THAT ARE
     COMMON ACROSS ALL FRAGMENTS.
     */

    // Progress bar - shared by all fragments
    protected View statusView;
    /**
     * Set by subclasses. showProgress fades this view opposite to statusView.
     */
    protected View formView;
    protected TextView statusMessageTextView;
    /**
     * Assigned in onAttach, so subclasses can use it from onCreateView onward.
     */
    protected UtilityService utilityService;

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        this.utilityService = UtilityService.getInstance(activity);
    }

    /**
     * Casts the host activity, so it works only when the fragment is hosted by MainActivity. While
     * detached it returns null.
     */
    protected MainActivity getMainActivity()
    {
        return (MainActivity)getActivity();
    }

    /**
     * Returns without doing anything while the fragment has no fragment manager, which happens
     * before attach and after detach.
     */
    public void showDialog(String tag, DialogFragment fragment)
    {
        android.app.FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager == null)
        {
            return;
        }

        FragmentTransaction transaction = fragmentManager.beginTransaction();
        Fragment previousDialog = fragmentManager.findFragmentByTag(tag);

        if (previousDialog != null)
        {
            transaction.remove(previousDialog);
        }
        // Adding to the back stack means that pressing Back reverses this transaction and closes
        // the new dialog.
        transaction.addToBackStack(null);

        // show() adds the fragment under the tag and commits the transaction. This happens only
        // when no fragment was found under that tag.
        if (previousDialog == null || !previousDialog.getTag().equals(tag))
        {
            fragment.show(transaction, tag);
        }
    }

    protected void dismissKeyboard()
    {
        Activity activity = getActivity();
        if (activity != null)
        {
            View view = activity.getCurrentFocus();
            if (view != null)
            {
                InputMethodManager manager = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                // The token comes from the activity's focused view, so nothing happens when no
                // view has focus. HIDE_IMPLICIT_ONLY hides the keyboard only if it was not shown
                // explicitly.
                manager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
            }
        }
    }

    /**
     * Measures every adapter row and fixes the list height to their sum plus the dividers, so
     * every row shows without scrolling inside the list. For example, 3 rows of 48px with a 2px
     * divider give 3*48 + 2*2 = 148px.
     */
    protected static void setDynamicHeight(ListView listView)
    {
        ListAdapter adapter = listView.getAdapter();
        if (adapter == null)
        {
            return;
        }

        // Rows are measured against the list's current width, without a size limit and without a
        // height limit.
        int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);
        int totalHeight = 0;
        View listItem;
        int itemHeight;

        // Add the height of all items
        for (int i = 0; i < adapter.getCount(); i++)
        {
            listItem = adapter.getView(i, null, listView);
            listItem.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
            itemHeight = listItem.getMeasuredHeight();
            totalHeight += itemHeight;
        }

        // Get any dividers
        totalHeight += listView.getDividerHeight() * (adapter.getCount() - 1);

        // The list must already be in a layout so that it has LayoutParams to change.
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight;
        listView.setLayoutParams(params);
        listView.requestLayout();
    }

    /**
     * Shows or hides the progress UI, fading the form view the opposite way.
     */
    protected void showProgress(final boolean show)
    {
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        // Both views are made visible before their fades start so that each fade can be seen. The
        // end listeners then set the final state: for show=true, statusView stays VISIBLE and
        // formView becomes GONE, and for show=false the reverse.
        statusView.setVisibility(View.VISIBLE);
        statusView.animate().setDuration(shortAnimTime).alpha(show ? 1 : 0).setListener(new AnimatorListenerAdapter()
        {
            @Override
            public void onAnimationEnd(Animator animation)
            {
                statusView.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });

        formView.setVisibility(View.VISIBLE);
        formView.animate().setDuration(shortAnimTime).alpha(show ? 0 : 1).setListener(new AnimatorListenerAdapter()
        {
            @Override
            public void onAnimationEnd(Animator animation)
            {
                formView.setVisibility(show ? View.GONE : View.VISIBLE);
            }
        });
    }
}
