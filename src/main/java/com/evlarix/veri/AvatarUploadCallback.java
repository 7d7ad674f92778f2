/*
 * Logs how an avatar upload started by VeriUtilsImpl.uploadAvatar ended, naming the storage key
 * and the local file's absolute path. Only success and error are logged; retries are ignored.
 */
package com.evlarix.veri;

import com.evlarix.veri.storage.StorageClient;

import java.io.File;

class AvatarUploadCallback implements StorageClient.UploadListener {
    final VeriUtilsImpl owner;
    final String avatarKey;
    final File avatarFile;

    AvatarUploadCallback(VeriUtilsImpl owner, String avatarKey, File avatarFile) {
        this.owner = owner;
        this.avatarKey = avatarKey;
        this.avatarFile = avatarFile;
    }

    @Override
    public void onSuccess() {
        AppLogger.logInfo("VeriUtilsImpl", "successfully uploaded avatar to s3 - key: " + avatarKey + ", file: "
                + avatarFile.getAbsolutePath());
    }

    @Override
    public void onError(String errorMsg) {
        AppLogger.logError("VeriUtilsImpl", "exception uploading avatar: " + errorMsg);
    }

    /**
     * Retry notifications are neither logged nor counted.
     */
    @Override
    public void onRetry() {

    }
}
