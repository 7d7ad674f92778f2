/*
 * When fired, asks the controller's repository to delete using the stored code, and passes the
 * outcome to a DeleteResultCallback bound to this action.
 */
package com.evlarix.veri;

import com.evlarix.veri.misc.ArgsCallback;

class DeleteDownloadAction extends ArgsCallback {

    final StartupController controller;
    final String code;

    DeleteDownloadAction(StartupController controller, String code) {
        this.controller = controller;
        this.code = code;
    }

    @Override
    public void onEvent(Object... data) {
        AppLogger.logInfo("StartupController", "delete with code:" + code);
        // The event arguments are ignored; only the code given at construction is used.
        controller.repository.delete(code, new DeleteResultCallback(this));
    }
}
