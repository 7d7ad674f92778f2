package com.evlarix.veri.upgrade;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.aa;
import androidx.lifecycle.t;

import com.google.android.gms.i.h;
import com.google.android.gms.i.i;
import com.google.b.f;
import com.google.firebase.remoteconfig.a_2;
import com.evlarix.veri.model.VersionInfo;

public class UpgradeViewModel extends aa {

    private t<Void> hardUpgradeTrigger = new t<>();
    public LiveData<Void> hardUpgrade = hardUpgradeTrigger;

    private t<Void> softUpgradeTrigger = new t<>();
    public LiveData<Void> softUpgrade = softUpgradeTrigger;

    private t<Void> closeTrigger = new t<>();
    public LiveData<Void> close = closeTrigger;

    private static i fetchRemoteConfig(a_2 remoteConfig, Void v) {
        return remoteConfig.c();
    }

    /**
     * A failed parse leaves data null, so the activity is closed without any prompt. A server
     * version newer than the app uses the force flag to choose between the hard and soft prompt.
     */
    private void checkMinVersion(a_2 remoteConfig, String appVersion, i task) {
        String jsonStr = remoteConfig.a("minVersion");
        f gson = new f();
        VersionInfo data = null;
        try {
            data = gson.a(jsonStr, VersionInfo.class);
        } catch (com.google.b.t e) {
            e.printStackTrace();
        }
        String cleanVersion = appVersion.replace(".debug", "");
        if (data != null && isVersionNewer(data.getVersion(), cleanVersion)) {
            if (data.getForce()) {
                hardUpgradeTrigger.b(null);
            } else {
                softUpgradeTrigger.b(null);
            }
        } else {
            closeTrigger.b(null);
        }
    }

    private boolean isVersionNewer(String serverVersion, String appVersion) {
        String[] serverTokens = serverVersion.split("\\.");
        String[] appTokens = appVersion.split("\\.");
        int serverLength = serverTokens.length;
        int appLength = appTokens.length;
        int maxLength = Math.max(serverLength, appLength);
        boolean isNewer = false;
        for (int i = 0; i < maxLength; i++) {
            int serverToken = i > serverLength - 1 ? 0 : Integer.parseInt(serverTokens[i]);
            int appToken = i > appLength - 1 ? 0 : Integer.parseInt(appTokens[i]);
            if (serverToken != appToken) {
                isNewer = (serverToken > appToken);

                break;
            }
        }
        return isNewer;
    }

    /**
     * checkMinVersion runs as the last step of the chain, after fetchRemoteConfig.
     */
    public void checkUpgrade(String appVersion) {
        a_2 remoteConfig = a_2.a();
        remoteConfig.a(remoteConfig.f().b().b())
            .a((h<Void, Object>) v -> fetchRemoteConfig(remoteConfig, v))
            .a(task -> checkMinVersion(remoteConfig, appVersion, task));
    }
}
