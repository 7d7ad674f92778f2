/*
 * Sends a new push token to the server, but only while a user is logged in, and keeps it in shared
 * preferences. If the stored token equals the new one, no request is made and only the stored app
 * version is rewritten. Otherwise a DeviceRegistration is sent to the API, and the token is stored
 * only after the server accepts it. A failed upload therefore leaves the old token stored, so the
 * next register call with this token sends it again.
 */
package com.evlarix.veri.push;

import android.content.Context;
import android.content.SharedPreferences;

import com.evlarix.veri.AppUtils;
import com.evlarix.veri.VeriApplication;
import com.evlarix.veri.VeriLog;
import com.evlarix.veri.api.ApiService;
import com.evlarix.veri.api.Callback;
import com.evlarix.veri.api.model.DeviceRegistration;

public class PushRegistrar {
	Context context;
	private final String tag = getClass().getSimpleName();

	public PushRegistrar(Context context) {
		this.context = context;
	}

	private void savePushToken(String token, String appVersion) {
		SharedPreferences prefs = context.getSharedPreferences("veri_account_file", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("push_token", token);
		editor.putString("push_token_app_version", appVersion);
		// apply writes in the background, so the values may not be on disk yet when this method
		// returns.
		editor.apply();
	}

	private void registerToken(String token) {
		VeriLog.logInfo(tag, "registration success");
		SharedPreferences prefs = context.getSharedPreferences("veri_account_file", Context.MODE_PRIVATE);
		String storedPushToken = prefs.getString("push_token", "");

		if (storedPushToken.equals(token)) { // device already registered, only update appVersion
			VeriLog.logInfo(tag, "updated registration, existing registration valid, updating app version");
			savePushToken(token, AppUtils.getAppVersionName(context));
		} else { // update server
			// The version code, as text, is sent to the server and stored only after a successful
			// reply.
			final String appVersion = Integer.toString(AppUtils.getAppVersionCode(context));

			DeviceRegistration deviceRegistration = new DeviceRegistration();
			deviceRegistration.token = token;
			deviceRegistration.appVersion = appVersion;
			deviceRegistration.platform = "android";
			deviceRegistration.buildType = "production";

			ApiService api = ((VeriApplication) context.getApplicationContext()).getComponents().getDataRepo();
			api.registerDevice(deviceRegistration, new Callback<Void>() {
				@Override
				public void onSuccess(Void data, Object... passThroughData) {
					VeriLog.logInfo(tag, "succesfully uploaded registration id");
					savePushToken(token, appVersion);
				}

				@Override
				public void onError(String errorMessage) {
				}
			});
		}
	}

	public void register(String token) {
		// A null token is ignored.
		if (token != null) {
			boolean loggedIn = ((VeriApplication) context.getApplicationContext()).getComponents().getUserRepo().getAccount() != null;

			if (loggedIn) {
				registerToken(token);
			}
		}
	}
}
