/*
 * Handles every event by doing nothing, whatever arguments it receives.
 */
package com.evlarix.veri.misc;

class NoOpCallback extends ArgsCallback {
    NoOpCallback(SingleAssetViewActivity activity){
        this.activity = activity;
    }
    final SingleAssetViewActivity activity;

    @Override
    public void onEvent(Object... object) {

    }
}
