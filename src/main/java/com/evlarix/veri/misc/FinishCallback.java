/*
 * Closes the activity on any event and ignores whatever arguments the event carries.
 */
package com.evlarix.veri.misc;

class FinishCallback extends ArgsCallback {
    FinishCallback(SingleAssetViewActivity activity)
    {
        this.activity = activity;
    }
    final SingleAssetViewActivity activity;
    @Override
    public void onEvent(Object... results) {
        activity.finish();
    }
}
