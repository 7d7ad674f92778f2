/*
 * Logs the outcome of an initialization callback: the referring parameters as a string when there
 * is no error, otherwise the string the error's a() returns.
 */
package com.evlarix.veri;

import android.util.Log;

import org.json.JSONObject;

class BranchInitCallback implements d.a.b.d_2.d_3 {
    final StartActivity activity;

    BranchInitCallback(StartActivity activity) {
        this.activity = activity;
    }

    @Override
    public void a(JSONObject referringParams, d.a.b.g_2 error) {
        String data = "";
        // When error is null, referringParams is dereferenced, so it must be non-null in that
        // case.
        if (error == null) {
            data = referringParams.toString();
        } else {
            data = error.a();
        }
        Log.i("BRANCH SDK", data);
    }
}
