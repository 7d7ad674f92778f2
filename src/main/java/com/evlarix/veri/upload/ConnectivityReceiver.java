/*
 * On each connectivity broadcast, rebuilds the service's foreground notification text from the
 * current Wi-Fi state and the account's auto-sharing flag, then reposts it.
 */
package com.evlarix.veri.upload;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.evlarix.veri.Utils;

class ConnectivityReceiver extends BroadcastReceiver {
    final AutoSharingService service;

    ConnectivityReceiver(AutoSharingService autoSharingService) {
        this.service = autoSharingService;
    }

    public void onReceive(Context context, Intent intent) {
        Log.i("AutoSS", "connectivity change, updating sharing notification");
        // With no account the notification is left as it is.
        if (service.accountStore.getAccount() == null) {
            return;
        }
        boolean isWifiConnected = Utils.isWifiConnected(service);
        boolean autoShareSetting = service.accountStore.getAccount().autoSharingEnabled;
        service.updateNotificationText(isWifiConnected, autoShareSetting);
        // Posting under the same id replaces the notification already shown rather than adding
        // another.
        service.notificationManager.notify(1308, service.foregroundNotificationBuilder.build());
    }
}
