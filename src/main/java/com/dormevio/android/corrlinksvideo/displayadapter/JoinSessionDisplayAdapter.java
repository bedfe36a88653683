package com.dormevio.android.corrlinksvideo.displayadapter;

import android.content.Context;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.dormevio.android.corrlinksvideo.R;
import com.dormevio.android.corrlinksvideo.activities.LoginActivity;
import com.dormevio.android.corrlinksvideo.client.UpcomingVideoSession;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.logging.Logger;

/// <summary>
/// Displays upcoming or in progress session
/// </summary>
///
public class JoinSessionDisplayAdapter extends ArrayAdapter<UpcomingVideoSession> {

    /**
     * The phase of a session relative to now: before the join window opens, live, or ended.
     */
    enum SessionState {
        BeforeSessionStart,
        SessionIsLive,
        SessionHasEnded
    }
    private static final Logger logger = Logger.getLogger(LoginActivity.class.getName());
    /**
     * The reference time that the session's second offsets count from. If it is null, both
     * intervals are null and updateCountdown leaves the views untouched.
     */
    private final Date loginDate;
    private final List<UpcomingVideoSession> objects;
    private final LayoutInflater inflater;

    private final Context context;
    private Timer timer;
    private Timer countdownTimer;
    private SessionState sessionState;
    private UpcomingVideoSession sessionToJoin;
    /** The row timers that getView started and has not cancelled; stopCountdowns cancels them. */
    private final List<CountDownTimer> countDownTimers = new ArrayList<>();
    public JoinSessionDisplayAdapter(Context context, int layoutResourceId, List<UpcomingVideoSession> data, Date loginDate, Handler dynamicHeightHandler) {

        super(context, layoutResourceId, data);
        this.context = context;
        this.objects = data;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.loginDate = loginDate;
        this.dynamicHeightHandler = dynamicHeightHandler;
    }

    final Handler dynamicHeightHandler;

    /**
     * Runs on every timer tick. sessionToJoin must be set first because both interval helpers read
     * that field rather than taking a parameter. If either interval is null, nothing changes.
     */
    void updateCountdown(UpcomingVideoSession upcomingVideoSession, TextView textView, ImageView imageView){
        sessionToJoin = upcomingVideoSession;
        Long timeIntervalToSessionStart = timeIntervalToSessionStart();
        Long timeIntervalToSessionEnd = timeIntervalToSessionEnd();

        if ((timeIntervalToSessionStart != null) && (timeIntervalToSessionEnd != null)) {

            SessionState sessionStateNext = null;
            // A positive start interval means the join window has not opened yet, so show a grey
            // countdown to it and hide the live image.
            if ((timeIntervalToSessionStart != null) && (timeIntervalToSessionStart > 0)) {
                // Session start countdown until user can join video session
                //
                sessionStateNext = SessionState.BeforeSessionStart;
                textView.setTextColor(ContextCompat.getColor(context, R.color.grey));
                textView.setText(context.getString(R.string.Dashboard_JoinSessionCountdown, formatMillisecondsToTime(timeIntervalToSessionStart)));
                imageView.setVisibility(View.GONE);

            } else {
                // The start has passed and the end is still ahead, so show red text with the time
                // left and pulse the live image.
                if ((timeIntervalToSessionEnd != null) && (timeIntervalToSessionEnd > 0)) {
                    // Session has started
                    //
                    sessionStateNext = SessionState.SessionIsLive;
                    textView.setTextColor(ContextCompat.getColor(context, R.color.red));
                    textView.setText(context.getString(R.string.Dashboard_JoinSessionStarted, formatMillisecondsToTime(timeIntervalToSessionEnd)));
                    // Start the 'LIVE' indicator image fade in and fade out cycle
                    //
                    Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.fade_image);
                    imageView.startAnimation(anim);
                    imageView.setVisibility(View.VISIBLE);
                } else {
                    // An end interval of exactly zero matches no branch, so the views keep their
                    // previous content until the next tick or onFinish.
                    if (timeIntervalToSessionEnd < 0) {
                        // Session has ended
                        //
                        sessionStateNext = SessionState.SessionHasEnded;
                        // Stop the 'LIVE' indicator image fade in and fade out cycle
                        //
                        imageView.clearAnimation();
                        imageView.setVisibility(View.GONE);
                        textView.setTextColor(ContextCompat.getColor(context, R.color.grey));
                        textView.setText(context.getString(R.string.Dashboard_JoinSessionEnded));

                        if (countdownTimer != null)
                            countdownTimer.cancel();
                    }
                }
            }

            // Remember the current session state
            //
            if (sessionState != sessionStateNext)
                sessionState = sessionStateNext;
        }
    }

    /**
     * Minutes and seconds of the interval, the minutes not capped at 59: 90,000 ms prints "01:30"
     * and 3,725,000 ms "62:05".
     */
    public String formatMillisecondsToTime(long ms) {
        return String.format(Locale.getDefault(), "%02d:%02d", ms / 60000, (ms / 1000) % 60);
    }

    /*!
      \brief Calculate time countdown to session live
      Calculate time countdown to session live
    \return time in milliseconds
 */
    protected  Long timeIntervalToSessionStart () {

        // Result = loginDate + canJoinSessionInSecs * 1000 - now, and it turns negative once the
        // join time has passed. For example, with login at T, an offset of 120 and now at T+30 s,
        // the result is 90,000 ms. Returns null when the session, offset or loginDate is missing.
        if (sessionToJoin != null && sessionToJoin.canJoinSessionInSecs != null && loginDate != null) {
            Date date = new Date();
            date.setTime(loginDate.getTime() + (sessionToJoin.canJoinSessionInSecs*1000));
            return (date.getTime() - System.currentTimeMillis());
        }

        return  null;
    }

    /*!
      \brief Calculate time countdown to session end
      Calculate time countdown to session end
    \return time in milliseconds
 */
    protected  Long timeIntervalToSessionEnd () {

        // Same as the start calculation but uses sessionEndsInSecs. For example, an offset of 600
        // checked 100 s after login gives 500,000 ms.
        if (sessionToJoin != null && sessionToJoin.sessionEndsInSecs != null && loginDate != null) {
            Date date = new Date();
            date.setTime(loginDate.getTime() + (sessionToJoin.sessionEndsInSecs*1000));
            return (date.getTime() - System.currentTimeMillis());
        }

        return  null;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {

        // Reuse a view always even when scrolling list view
        //
        View rowView = convertView;

        // Create a new layout view if not yet created
        //
        if (rowView == null) {
            rowView = inflater.inflate(R.layout.join_session_display, null);
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.liveImageView = rowView.findViewById(R.id.liveImageView);
            viewHolder.detailTextView = rowView.findViewById(R.id.detailTextView);
            viewHolder.infoTextView = rowView.findViewById(R.id.infoTextView);
            rowView.setTag(viewHolder);
        }

        // Fill in the data of item on the list for display
        //
        ViewHolder holder = (ViewHolder) rowView.getTag();
        UpcomingVideoSession session = objects.get(position);
        // A null description is shown as empty text.
        String detail = ((session.sessionDescription != null) ? session.sessionDescription : "");
        holder.detailTextView.setText(detail);

        // If Upcoming session does not really have the session start and end countdown, will return an error message here.
        // User will have to refresh the screen so the app can have the timer data.
        //
        // A recycled row's timer, still counting for its earlier session, stops first.
        if (holder.countDownTimer != null) {
            holder.countDownTimer.cancel();
            countDownTimers.remove(holder.countDownTimer);
        }
        if (session.canJoinSessionInSecs != null && session.sessionEndsInSecs != null) {
            // The timer runs for sessionEndsInSecs seconds from this call and ticks every 1000 ms.
            // Each tick recomputes the text from loginDate and the clock, so the shown value does
            // not depend on how many ticks have run.
            CustomCountDownTimer customCountDownTimer = new CustomCountDownTimer(session, holder.infoTextView, holder.liveImageView, (session.sessionEndsInSecs * 1000), 1000);
            holder.countDownTimer = customCountDownTimer;
            countDownTimers.add(customCountDownTimer);
            customCountDownTimer.start();
        } else {
            holder.infoTextView.setText("Error Occurred. Please refresh the screen");
        }

        return rowView;
    }

    /**
     * Cancels every row timer, also those of rows made only to be measured: when the screen stops
     * (notifyDataSetChanged starts the shown rows' timers again) or a new adapter replaces this one.
     */
    public void stopCountdowns() {
        for (CountDownTimer countDownTimer : countDownTimers) countDownTimer.cancel();
        countDownTimers.clear();
    }

    /** Since view is rendered so frequently and performance is key when scrolling, use a view holder pattern
     */
    static class ViewHolder {
        public ImageView liveImageView;
        public TextView detailTextView;
        public TextView infoTextView;
        public CountDownTimer countDownTimer;
    }

    /*!
      \class CustomCountDownTimer
      Class to update view in specified intervals for upcoming and in-progress sessions
    */
    public class CustomCountDownTimer extends CountDownTimer {
        private final TextView textView;
        private final ImageView imageView;
        private final UpcomingVideoSession upcomingVideoSession;
        public CustomCountDownTimer(UpcomingVideoSession upcomingVideoSession, TextView textView, ImageView imageView, long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
            this.textView = textView;
            this.imageView = imageView;
            this.upcomingVideoSession = upcomingVideoSession;
        }
        @Override
        public void onTick(long millisUntilFinished) {
            // Redraws from the current time instead of using millisUntilFinished.
            updateCountdown(this.upcomingVideoSession, this.textView, this.imageView);
        }
        @Override
        public void onFinish() {
            // Session has ended
            //
            // Stop the 'LIVE' indicator image fade in and fade out cycle
            //
            imageView.clearAnimation();
            // Sets the same ended display as the ended branch of updateCountdown. The last tick
            // can arrive before the end interval turns negative, so without this the row could
            // stay on its live text.
            imageView.setVisibility(View.GONE);
            textView.setTextColor(ContextCompat.getColor(context, R.color.grey));
            textView.setText(context.getString(R.string.Dashboard_JoinSessionEnded));
            if (countdownTimer != null)
                countdownTimer.cancel();
        }
    }
}
