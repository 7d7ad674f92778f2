package com.evlarix.veri.createevent;

import android.view.View;

//scrolls the date form down to the bottom
class ScrollToBottomRunnable implements Runnable {
    final CreateEventDateFragment fragment;

    ScrollToBottomRunnable(CreateEventDateFragment df) {
        fragment = df;
    }

    @Override
    public void run() {
        // Posted by the fragment, so it runs after the newly shown aux row is laid out.
        fragment.scrollView.fullScroll(View.FOCUS_DOWN);
    }
}
