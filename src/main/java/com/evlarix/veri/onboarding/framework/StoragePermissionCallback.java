/*
 * On any event, ignores the arguments, looks up the fragment tagged activity.avatarStepTag via
 * v().a, casts it to AvatarFragment and calls onStoragePermissionResult.
 */
package com.evlarix.veri.onboarding.framework;

import com.evlarix.veri.misc.ArgsCallback;

class StoragePermissionCallback extends ArgsCallback {

    final OnboardingActivity activity;

    StoragePermissionCallback(OnboardingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onEvent(Object... args) {
        ((AvatarFragment) activity.v().a(activity.avatarStepTag)).onStoragePermissionResult();
    }
}
