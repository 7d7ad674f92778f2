/*
 * Decides whether the app needs an upgrade by fetching and activating remote config, parsing its
 * "minVersion" JSON into a VersionInfo, and comparing that version with the app's own. Each check
 * ends in exactly one of three signals: hard upgrade (newer and forced), soft upgrade (newer, not
 * forced) or close. The public LiveData fields are read-only views of the private triggers.
 * Because LiveData keeps its last value, an observer that re-attaches after a configuration change
 * receives the same signal again.
 */
package com.evlarix.veri.upgrade;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.google.android.gms.tasks.SuccessContinuation;
import com.google.android.gms.tasks.Task;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.evlarix.veri.model.VersionInfo;

public class UpgradeViewModel extends ViewModel {

    /**
     * Void events: only the emission matters, so each trigger is set with null.
     */
    private MutableLiveData<Void> hardUpgradeTrigger = new MutableLiveData<>();
    public LiveData<Void> hardUpgrade = hardUpgradeTrigger;

    private MutableLiveData<Void> softUpgradeTrigger = new MutableLiveData<>();
    public LiveData<Void> softUpgrade = softUpgradeTrigger;

    private MutableLiveData<Void> closeTrigger = new MutableLiveData<>();
    public LiveData<Void> close = closeTrigger;

    private static Task activateRemoteConfig(FirebaseRemoteConfig remoteConfig, Void v) {
        return remoteConfig.activate();
    }

    /**
     * Runs whether or not the fetch or activate step succeeded, so it reads whatever values are
     * active at that moment. If parsing fails or yields null, the result falls through to close.
     */
    private void checkMinVersion(FirebaseRemoteConfig remoteConfig, String appVersion, Task task) {
        String jsonStr = remoteConfig.getString("minVersion");
        Gson gson = new Gson();
        VersionInfo data = null;
        try {
            data = gson.fromJson(jsonStr, VersionInfo.class);
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }
        String cleanVersion = appVersion.replace(".debug", "");
        if (data != null && isVersionNewer(data.getVersion(), cleanVersion)) {
            if (data.getForce()) {
                hardUpgradeTrigger.setValue(null);
            } else {
                softUpgradeTrigger.setValue(null);
            }
        } else {
            closeTrigger.setValue(null);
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
     * checkMinVersion runs as the last step of the chain, after activateRemoteConfig.
     */
    public void checkUpgrade(String appVersion) {
        FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
        // The fetch uses the configured minimum fetch interval as its cache age. onSuccessTask
        // activates only after a successful fetch, while addOnCompleteListener fires after the
        // chain either way.
        remoteConfig.fetch(remoteConfig.getInfo().getConfigSettings().getMinimumFetchIntervalInSeconds())
            .onSuccessTask((SuccessContinuation<Void, Object>) v -> activateRemoteConfig(remoteConfig, v))
            .addOnCompleteListener(task -> checkMinVersion(remoteConfig, appVersion, task));
    }
}
