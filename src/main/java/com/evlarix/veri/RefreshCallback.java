/*
 * Ignores its arguments and asks the StartupController to resume or route through resumeOrRoute.
 */
package com.evlarix.veri;

import com.evlarix.veri.misc.ArgsCallback;

class RefreshCallback extends ArgsCallback {
    final StartupController presenter;

    RefreshCallback(StartupController presenter) {
        this.presenter = presenter;
    }

    @Override
    public void onEvent(Object... args) {
        presenter.resumeOrRoute();
    }
}
