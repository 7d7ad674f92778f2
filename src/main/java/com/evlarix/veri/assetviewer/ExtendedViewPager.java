package com.evlarix.veri.assetviewer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

public class ExtendedViewPager extends ViewPager {
    final String tag = getClass().getSimpleName();
    int swipeThreshold = 100;
    long swipeDelay = 1000;

    public ExtendedViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Lets a scrollable page consume horizontal drags before the pager changes page.
     *
     * @param dx swipe delta
     */
    @Override
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        // dx is the drag delta and canScrollHorizontally takes a direction, hence the sign flip.
        // Dragging right asks whether the page can still scroll toward its start.
        if (v instanceof ScrollablePage) {
            return ((ScrollablePage) v).canScrollHorizontally(-dx);
        } else {
            // Other views keep ViewPager's default search of scrollable children.
            return super.canScroll(v, checkV, dx, x, y);
        }
    }
}
