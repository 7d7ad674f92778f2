/*
 * Frame layout that watches touches on their way to its children and asks its listener to close
 * when one finger drags vertically past a set distance. It returns true from interception only on
 * the move that crosses the distance, taking the rest of that gesture from the children. With no
 * listener set it never intercepts.
 */
package com.evlarix.veri.assetviewer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class VerticalSwipeCloseFrameLayout extends FrameLayout {
    /**
     * The threshold is in the same pixel units as MotionEvent.getY, measured relative to this
     * view.
     */
    float swipeDistance = 300;
    String tag = getClass().getSimpleName();
    float lastY;
    SwipeCloseListener listener;

    public VerticalSwipeCloseFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean swipe = false;
        if (listener != null) {
            float curY;

            int act = ev.getAction();
            switch (act) {
                case MotionEvent.ACTION_DOWN:
                    lastY = ev.getY();
                    break;

                case MotionEvent.ACTION_POINTER_DOWN:
                case MotionEvent.ACTION_POINTER_UP:
                    // When a pointer is added or lifted the reference point moves to the current
                    // Y, so a change in finger count does not count as travel.
                    lastY = ev.getY();
                    break;

                case MotionEvent.ACTION_MOVE:
                    // single finger: measure the vertical delta, multi finger: reset the start point
                    if (ev.getPointerCount() == 1) {
                        curY = ev.getY();
                        // lastY does not move during single-finger drags, so travel is counted
                        // from the touch start in either direction. A touch at y=100 that reaches
                        // 420 gives 320 > 300, which is a swipe.
                        if (Math.abs(curY - lastY) > swipeDistance) {
                            swipe = true;
                            // Once interception returns true, the rest of the gesture skips this
                            // method, so the listener is told once per gesture.
                            listener.onSwipeClose();
                        }
                    } else {
                        lastY = ev.getY();
                    }
                    break;

            }
        }
        return swipe;
    }

    public void setListener(SwipeCloseListener listener) {
        this.listener = listener;
    }


    public interface SwipeCloseListener {
        void onSwipeClose();
    }
}
