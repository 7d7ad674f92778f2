/*
 * Handles the result of a do-not-sell toggle request: on success it reads the enabled flag and
 * either clears stored tracking data and stops AppsFlyer tracking, or lifts the stop and restarts
 * it; failures are only logged.
 */
package com.evlarix.veri.homefeed.framework;

import com.appsflyer.AppsFlyerLib;
import com.evlarix.veri.AppLogger;
import com.evlarix.veri.api.Callback;
import com.evlarix.veri.api.response.ToggleState;

class DoNotSellCallback extends Callback<ToggleState> {
    final HomeActivity activity;

    DoNotSellCallback(HomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(ToggleState response, Object ... args) {
        AppLogger.logInfo(HomeActivity.class.getSimpleName(), "DoNotSell url return success");
        // A null response is still logged as a success but leaves the tracking state untouched.
        if (response != null) {
            AppLogger.logInfo(HomeActivity.class.getSimpleName(), "DoNotSell url return isDns value: " + response.isEnabled());
            if(response.isEnabled())
            {
                activity.serviceLocator.getUserDataRepo().clearTracking();
                // Passing true halts AppsFlyer tracking, using the activity as context.
                AppsFlyerLib.getInstance().stopTracking(true, activity);
            }
            else
            {
                // turn AppsFlyer tracking back on
                AppsFlyerLib.getInstance().stopTracking(false, activity);
                AppsFlyerLib.getInstance().startTracking(activity);
            }

        }
    }

    @Override
    public void onError(String error) {
        // Errors leave the current tracking state unchanged.
        AppLogger.logError(HomeActivity.class.getSimpleName(), "DoNotSell url return failed " + error);
    }
}
