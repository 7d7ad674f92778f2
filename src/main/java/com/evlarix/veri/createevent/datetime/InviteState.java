/*
 * Groups three LiveData holders for the invite-code screen: the generated code, a loading flag and
 * a CodeAvailability status, all written by the view model's code checks.
 */
package com.evlarix.veri.createevent.datetime;

import androidx.lifecycle.MutableLiveData;

public class InviteState {

    private MutableLiveData<String> hash = new MutableLiveData<>();
    private MutableLiveData<Boolean> loading = new MutableLiveData<>();
    private MutableLiveData<CodeAvailability> status = new MutableLiveData<>();

    public MutableLiveData<String> getHash() {
        return hash;
    }

    public MutableLiveData<Boolean> getLoading() {
        return loading;
    }

    public MutableLiveData<CodeAvailability> getStatus() {
        return status;
    }
}
