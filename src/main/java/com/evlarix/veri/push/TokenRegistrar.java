/*
 * Sends a push token to the backend and keeps it, with an app version, in the private
 * "veri_account_file" preferences. updateToken is the entry point: it does nothing for a null
 * token or when the account API returns no account; otherwise registerToken compares the token
 * with the stored one. A matching token only rewrites the stored version locally. A different
 * token builds a RegisterDeviceRequest and posts it through the push API. TokenUploadCallback then
 * saves the token only after that upload succeeds.
 */
package com.evlarix.veri.push;

import android.content.Context;
import android.content.SharedPreferences;

import com.evlarix.veri.AppLogger;
import com.evlarix.veri.Utils;
import com.evlarix.veri.VeriApplication;
import com.evlarix.veri.account.AccountApi;
import com.evlarix.veri.api.request.RegisterDeviceRequest;

public class TokenRegistrar {
    final String tag = TokenRegistrar.class.getSimpleName();

    Context context;

    public TokenRegistrar(Context context) {
        this.context = context;
    }

    /**
     * Package-private so TokenUploadCallback can call it; apply makes the values visible in memory
     * at once, while the write to disk may happen later.
     */
    final void saveToken(String token, String appVersion) {
        SharedPreferences prefs = context.getSharedPreferences("veri_account_file", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("push_token", token);
        editor.putString("push_token_app_version", appVersion);
        editor.apply();
    }

    private void registerToken(String token) {
        AppLogger.logInfo(tag, "registration success");
        SharedPreferences prefs = context.getSharedPreferences("veri_account_file", Context.MODE_PRIVATE);
        String existingToken = prefs.getString("push_token", "");

        if (existingToken.equals(token))  {
            // registration still valid, only the stored app version is updated
            AppLogger.logInfo(tag, "updated registration, existing registration valid, updating app version");
            saveToken(token, Utils.getAppVersionName(context));
        } else {
            // The request carries the numeric version code as text, e.g. "42".
            String appVersion = Integer.toString(Utils.getVersionCode(context));

            RegisterDeviceRequest request = new RegisterDeviceRequest();
            request.token = token;
            request.appVersion = appVersion;
            request.platform = "android";
            request.buildType = "production";

            VeriApplication appContext = (VeriApplication) context.getApplicationContext();
            appContext.getServiceLocator().getPushApi().registerDevice(request, new TokenUploadCallback(this, token, appVersion));
        }
    }

    public void updateToken(String token) {
        if (token != null) {
            VeriApplication appContext = (VeriApplication) context.getApplicationContext();
            AccountApi accountStore = appContext.getServiceLocator().getAccountApi();
            if (accountStore.getAccount() != null) {
                registerToken(token);
            }
        }
    }
}
