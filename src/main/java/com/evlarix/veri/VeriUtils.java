/*
 * Declares device and app helpers: avatar uploads, share-session scheduling, network and
 * storage-permission checks, the bundled default image, starting auto-sharing and handling an
 * expired token. VeriUtilsImpl implements it over an Android Context.
 */
package com.evlarix.veri;

import com.evlarix.veri.account.AccountApi;
import com.evlarix.veri.model.Event;
import com.evlarix.veri.storage.StorageClient;

import java.io.File;
import java.io.InputStream;

public interface VeriUtils {
    void uploadAvatar(StorageClient storageClient, File file, long userId);

    void configureAccount(Event event, AccountApi accountApi);

    boolean isWifiConnected();

    InputStream openDefaultImage();

    void uploadAvatarInBackground(StorageClient storageClient, File file, long userId);

    void startAutoSharing();

    boolean isNetworkConnected();

    boolean hasStoragePermission();

    void handleTokenExpired();
}
