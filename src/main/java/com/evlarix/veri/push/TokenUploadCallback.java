/*
 * Completes a device-token upload. On success it logs, then stores the token and version through
 * the registrar, so the token is persisted only once the server has accepted it. The error
 * callback does nothing.
 */
package com.evlarix.veri.push;

import com.evlarix.veri.AppLogger;
import com.evlarix.veri.api.Callback;

class TokenUploadCallback extends Callback<Void> {
    final TokenRegistrar registrar;
    final String token;
    final String appVersion;

    TokenUploadCallback(TokenRegistrar registrar, String token, String appVersion) {
        this.registrar = registrar;
        this.token = token;
        this.appVersion = appVersion;
    }

    @Override
    public void onSuccess(Void response, Object... params) {
        AppLogger.logInfo(registrar.tag, "succesfully uploaded registration id");
        registrar.saveToken(token, appVersion);
    }

    @Override
    public void onError(String s) {

    }
}
