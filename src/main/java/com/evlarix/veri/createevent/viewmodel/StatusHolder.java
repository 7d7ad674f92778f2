/*
 * Groups three value holders shared through the view model: status text, a loading flag that
 * updateHosts and checkEventCode set to true, and StatusMessage results.
 */
package com.evlarix.veri.createevent.viewmodel;

import androidx.lifecycle.z;

public class StatusHolder {
    private z<String> textLiveData = new z<>();
    private z<Boolean> loadingLiveData = new z<>();
    private z<StatusMessage> statusLiveData = new z<>();

    public z<String> getTextLiveData() {
        return textLiveData;
    }

    public z<Boolean> getLoadingLiveData() {
        return loadingLiveData;
    }

    public z<StatusMessage> getStatusLiveData() {
        return statusLiveData;
    }
}
