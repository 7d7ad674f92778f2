/*
 * Runs after the media store observer's delay. It rescans pending media first, then, when an
 * account exists, schedules an upload with the account's auto-sharing flag and the service's
 * display name.
 */
package com.evlarix.veri.upload;

class SharingRefreshTask implements Runnable {
    final MediaStoreObserver observer;

    SharingRefreshTask(
            MediaStoreObserver mediaStoreObserver) {
        this.observer = mediaStoreObserver;
    }

    @Override
    public void run() {
        observer.service.mediaScanner.rescanPending();
        // The rescan above happens even when there is no account.
        if (observer.service.accountStore.getAccount() == null) {
            return;
        }
        boolean autoShareSetting = observer.service.accountStore.getAccount().autoSharingEnabled;
        AssetUploaderWorker.scheduleUpload(autoShareSetting, observer.service.displayName);
    }
}
