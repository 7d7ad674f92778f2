/*
 * Follow-up action created by DownloadResultCallback; when fired, it opens the home feed through
 * the parent's controller callbacks and ignores any arguments.
 */
package com.evlarix.veri;

import com.evlarix.veri.misc.ArgsCallback;

class RetryStartupAction extends ArgsCallback {

    final DownloadResultCallback parent;

    RetryStartupAction(DownloadResultCallback parent) {
        this.parent = parent;
    }

    @Override
    public void onEvent(Object... data) {
        parent.controller.callbacks.openHomeFeed();
    }
}
