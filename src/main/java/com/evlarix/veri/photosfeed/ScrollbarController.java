/*
 * Runs a draggable fast-scroll thumb beside the photo feed, plus a bubble showing the time of the
 * content at the thumb. Touches on the drag area move the thumb along a track that stops
 * bottomInset pixels above the root's bottom. The thumb position becomes a 0 to 1 fraction, which
 * PhotosFeedActivity uses to scroll and to supply the timestamp shown. The bubble appears on touch
 * or on a scroll from code, moves aside while a finger is down, and fades out one second after the
 * last activity. bindViews must run before any other method, since every view field is null until
 * then.
 */
package com.evlarix.veri.photosfeed;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evlarix.veri.AppUtils;
import com.evlarix.veri.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

public class ScrollbarController implements View.OnTouchListener {
    final String tag = getClass().getSimpleName();

    /**
     * True from the first ACTION_DOWN until cancelDrag; while true, later downs skip loadAllAssets
     * and moves are acted on.
     */
    boolean scrolling = false;
    /**
     * Y of the last ACTION_DOWN, capped at the track bottom; ACTION_MOVE does not update it, so
     * the drag threshold is measured from the down point.
     */
    float lastTouchY;
    int dragThreshold = 10;

    /**
     * Set on ACTION_DOWN and cleared on ACTION_UP, so the bubble is shown and shifted once per
     * press.
     */
    boolean touchActive;
    /**
     * Tells the fade listener that a show request interrupted the fade, so the end callback
     * restores full opacity instead of hiding.
     */
    boolean fadeCancelled;

    RelativeLayout rootLayout;

    View draggleArea;
    View thumb;
    View timeLayout;

    TextView timeText;
    TextView dateText;
    PhotosFeedActivity activity;
    /**
     * Strip at the bottom that the thumb may not enter; with a 1000px root and a 90px inset the
     * track is 910px, and a thumb at 455 maps to fraction 0.5.
     */
    int bottomInset;

    SimpleDateFormat dateFormat;
    SimpleDateFormat timeFormat;
    Calendar today;
    Calendar itemCalendar;

    AlphaAnimation fadeOut;

    Handler handler;
    Runnable hideTimeRunnable;

    public ScrollbarController(PhotosFeedActivity activity, TimeZone timeZone) {
        this.activity = activity;
        bottomInset = AppUtils.dpToPx(30.0F, activity);

        dateFormat = new SimpleDateFormat("EEE MMM d");
        // The zone name is added only when the feed's zone differs from the device default.
        timeFormat = timeZone.equals(TimeZone.getDefault()) ? new SimpleDateFormat("h:mm a") : new SimpleDateFormat("h:mm a z");
        timeFormat.setTimeZone(timeZone);
        dateFormat.setTimeZone(timeZone);

        // today is set only here, so the date line is compared against the day the controller was
        // built.
        today = Calendar.getInstance(timeZone);
        today.setTimeInMillis(System.currentTimeMillis());
        itemCalendar = Calendar.getInstance(timeZone);

        fadeOut = new AlphaAnimation(1, 0);
        fadeOut.setDuration(1000);

        handler = new Handler();
        hideTimeRunnable = new Runnable() {
            @Override
            public void run() {
                setTimeLayoutVisible(false);
            }
        };
    }

    private void showTimeFor(long time) {
        itemCalendar.setTimeInMillis(time);

        // The date line shows for any day other than today.
        if (itemCalendar.get(Calendar.DAY_OF_YEAR) != today.get(Calendar.DAY_OF_YEAR)
                || itemCalendar.get(Calendar.YEAR) != today.get(Calendar.YEAR)) {
            if (dateText.getVisibility() == View.GONE) {
                dateText.setVisibility(View.VISIBLE);
            }
            dateText.setText(dateFormat.format(itemCalendar.getTime()));
        } else if (dateText.getVisibility() == View.VISIBLE) {
            dateText.setVisibility(View.GONE);
        }

        timeText.setText(timeFormat.format(itemCalendar.getTime()));
    }

    /**
     * Showing cancels a running fade. Hiding starts the one-second fade only from full opacity, so
     * hide calls during a fade do nothing.
     */
    private void setTimeLayoutVisible(boolean isVisible) {
        if (isVisible) {
            if (fadeOut.hasStarted() && !fadeOut.hasEnded()) {
                fadeCancelled = true;
                fadeOut.cancel();
            }
            timeLayout.setAlpha(1.0f);

        } else if (timeLayout.getAlpha() == 1) {
            fadeOut.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // AlphaAnimation only changes how the view is drawn, so the view's own alpha
                    // is set here to keep the result; reset lets fadeOut be started again.
                    animation.reset();
                    if (fadeCancelled) {
                        fadeCancelled = false;
                        timeLayout.setAlpha(1.0f);
                    } else {
                        timeLayout.setAlpha(0.0f);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            timeLayout.startAnimation(fadeOut);
        }
    }

    /**
     * Animates the bubble's right margin from its current value to 50dp over 300ms by rewriting
     * the layout params on each frame.
     */
    private void shiftTimeLayoutAside() {
        final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) timeLayout.getLayoutParams();
        final int startMargin = params.rightMargin;
        final int delta = AppUtils.dpToPx(50.0F, activity) - startMargin;

        Animation shiftLeft = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                params.rightMargin = (int)(startMargin + delta * interpolatedTime);
                timeLayout.setLayoutParams(params);
            }
        };

        shiftLeft.setDuration(300);
        timeLayout.startAnimation(shiftLeft);
    }

    /**
     * Mirror of shiftTimeLayoutAside: moves the right margin back to 10dp over 300ms.
     */
    private void restoreTimeLayout() {
        final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) timeLayout.getLayoutParams();
        final int startMargin = params.rightMargin;
        final int delta = AppUtils.dpToPx(10.0F, activity) - startMargin;

        Animation shiftLeft = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                params.rightMargin = (int)(startMargin + delta * interpolatedTime);
                timeLayout.setLayoutParams(params);
            }
        };

        shiftLeft.setDuration(300);
        timeLayout.startAnimation(shiftLeft);
    }

    /**
     * Maps the thumb's current Y over the track height to a fraction and reports it, the same
     * mapping used while dragging.
     */
    public void reportScrollPosition() {
        float fraction = thumb.getY() / (rootLayout.getHeight() - bottomInset);
        activity.onScrubbed(fraction);
    }

    public void scrollToOffset(int offsetPx, int feedHeight) {
        // For example, 50 of 200 gives 0.25. Offsets past feedHeight pin to the bottom.
        float fraction = (float) offsetPx / feedHeight;
        if (fraction > 1) {
            fraction = 1;
        }
        int thumbY = (int) ((rootLayout.getHeight() - bottomInset) * fraction);
        thumb.setY(thumbY);
        showTimeFor(activity.timestampAtFraction(fraction));
        // Removing the pending hide before posting a new one leaves a single hide, one second
        // after the latest call.
        handler.removeCallbacks(hideTimeRunnable);
        setTimeLayoutVisible(true);
        handler.postDelayed(hideTimeRunnable, 1000);
    }

    public void bindViews(RelativeLayout rootLayout) {
        this.rootLayout = rootLayout;
        draggleArea = rootLayout.findViewById(R.id.draggle_area);
        draggleArea.setOnTouchListener(this);

        thumb = this.rootLayout.findViewById(R.id.thumb_scroller);
        timeLayout = this.rootLayout.findViewById(R.id.time_layout);
        timeLayout.setAlpha(0);
        timeText = (TextView) this.rootLayout.findViewById(R.id.scrollbar_time_time);
        dateText = (TextView) this.rootLayout.findViewById(R.id.scrollbar_time_date);
    }

    /**
     * Ends the scrolling session, so the next ACTION_DOWN calls loadAllAssets again, and puts the
     * thumb back at the last down position with its time shown.
     */
    public void cancelDrag() {
        scrolling = false;
        float fraction = lastTouchY / (rootLayout.getHeight() - bottomInset);
        thumb.setY(lastTouchY);
        showTimeFor(activity.timestampAtFraction(fraction));
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // Capped at the track bottom so the fraction below cannot exceed 1.
                lastTouchY = Math.min(event.getY(), rootLayout.getHeight() - bottomInset);
                if (!scrolling) {
                    scrolling = true;
                    activity.loadAllAssets();
                }
                // The thumb jumps only when the press lands more than 100px from its centre, taken
                // as thumb Y plus half of bottomInset; a press on the thumb leaves it in place so
                // a drag starts from where it is.
                if (Math.abs(lastTouchY - (thumb.getY() + (bottomInset / 2))) > 100) {
                    thumb.setY(lastTouchY);
                    float fraction = lastTouchY / (rootLayout.getHeight() - bottomInset);
                    showTimeFor(activity.timestampAtFraction(fraction));
                    activity.onScrubbed(fraction);
                }

                if (!touchActive) {
                    touchActive = true;
                    handler.removeCallbacks(hideTimeRunnable);
                    setTimeLayoutVisible(true);

                    shiftTimeLayoutAside();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (scrolling) {
                    if (Math.abs(event.getY() - lastTouchY) > dragThreshold) {
                        // Clamped to 0 through the track height, so the fraction stays between 0
                        // and 1.
                        float thumbY = Math.min(Math.max(event.getY(), 0), rootLayout.getHeight() - bottomInset);
                        thumb.setY(thumbY);
                        float fraction = thumbY / (rootLayout.getHeight() - bottomInset);
                        showTimeFor(activity.timestampAtFraction(fraction));
                        activity.onScrubbed(fraction);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                // On release the bubble stays for one second and then fades; fadeCancelled is
                // cleared so that fade ends hidden.
                touchActive = false;

                handler.removeCallbacks(hideTimeRunnable);
                handler.postDelayed(hideTimeRunnable, 1000);
                fadeCancelled = false;

                restoreTimeLayout();
                activity.logScrubberScroll();
                break;
        }
        // Returning false leaves each event to the view's own onTouchEvent as well.
        return false;
    }
}
