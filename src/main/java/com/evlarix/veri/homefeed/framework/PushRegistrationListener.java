/*
 * Receives the result of a Firebase instance-id task. When the task's e() check is false, it logs
 * a warning with what a() returns and stops. Otherwise it reads the token from the
 * InstanceIdResult that b() returns and registers it through a TokenRegistrar built on the home
 * activity.
 */
package com.evlarix.veri.homefeed.framework;

import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.InstanceIdResult;
import com.evlarix.veri.AppLogger;
import com.evlarix.veri.push.TokenRegistrar;

class PushRegistrationListener implements OnCompleteListener<InstanceIdResult> {

    final HomeActivity activity;

    PushRegistrationListener(HomeActivity activity) {
        this.activity = activity;
    }

    @Override public void onComplete(Task<InstanceIdResult> task) {
        if (!task.e()) {
            Log.w("HomeActivity", "getInstanceId failed", task.a());
            return;
        }
        AppLogger.log("HomeActivity", "need to register for push notifications registration id");
        final String token = task.b().getToken();
        new TokenRegistrar(activity).register(token);
    }
}
