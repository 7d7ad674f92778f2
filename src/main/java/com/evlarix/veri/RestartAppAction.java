/*
 * When fired, writes an Android info log entry and returns the controller to its start route; the
 * event arguments are not used.
 */
package com.evlarix.veri;

import android.util.Log;

import com.evlarix.veri.misc.ArgsCallback;

class RestartAppAction extends ArgsCallback {

    final StartupController controller;

    RestartAppAction(StartupController controller) {
        this.controller = controller;
    }

    @Override
    public void onEvent(Object... data) {
        Log.i("StartupController", "restarting app");
        controller.routeToStart();
    }
}
