/*
 * When fired, ignores its arguments and sends the controller back to its start route.
 */
package com.evlarix.veri;

import com.evlarix.veri.misc.ArgsCallback;

class ResetAction extends ArgsCallback {

    final StartupController controller;

    ResetAction(StartupController controller) {
        this.controller = controller;
    }

    @Override
    public void onEvent(Object... data) {
        controller.routeToStart();
    }
}
