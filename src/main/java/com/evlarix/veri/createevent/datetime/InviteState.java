package com.evlarix.veri.createevent.datetime;

import androidx.lifecycle.t;

/**
 * Observable state of the invite-code step: generated code, loading flag and availability result.
 */
public class InviteState {

    private t<String> hash = new t<>();
    private t<Boolean> loading = new t<>();
    private t<CodeAvailability> status = new t<>();

    public t<String> getHash() {
        return hash;
    }

    public t<Boolean> getLoading() {
        return loading;
    }

    public t<CodeAvailability> getStatus() {
        return status;
    }
}
