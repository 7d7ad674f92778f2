/*
 * Completion callback that keeps a reference to the feed activity but does nothing when called.
 */
package com.evlarix.veri.photosfeed;

import com.evlarix.veri.misc.ArgsCallback;

class EventCallbackNoOp extends ArgsCallback {
    final PhotosFeedActivity activity;

    EventCallbackNoOp(PhotosFeedActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onComplete(Object... args) {
    }
}
