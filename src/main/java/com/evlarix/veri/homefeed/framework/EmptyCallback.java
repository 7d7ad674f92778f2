/*
 * Argument callback whose event handler does nothing with its arguments; it only holds the home
 * activity given at construction.
 */
package com.evlarix.veri.homefeed.framework;

import com.evlarix.veri.misc.ArgsCallback;

class EmptyCallback extends ArgsCallback {

    final HomeActivity activity;

    EmptyCallback(HomeActivity activity) {
        this.activity = activity;
    }

    @Override public void onEvent(Object... args) {}
}
