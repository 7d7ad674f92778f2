/*
 * Runnable that passes its owner and false to ScrollbarController.changeTimeLayoutVisibility when
 * run.
 */
package com.evlarix.veri.photosfeed;

class ScrollbarHideRunnable implements Runnable {
    final ScrollbarController owner;

    ScrollbarHideRunnable(ScrollbarController owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        ScrollbarController.changeTimeLayoutVisibility(owner, false);
    }
}
