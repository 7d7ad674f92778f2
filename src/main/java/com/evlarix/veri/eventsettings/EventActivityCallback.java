/*
 * Keeps the EditEventActivity it is given; its onEvent ignores every result.
 */
package com.evlarix.veri.eventsettings;

import com.evlarix.veri.misc.ArgsCallback;

class EventActivityCallback extends ArgsCallback {

    final EditEventActivity activity;

    EventActivityCallback(EditEventActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onEvent(Object... result) {
    }

}
