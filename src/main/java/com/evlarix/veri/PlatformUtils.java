package com.evlarix.veri;

import android.content.Context;

import com.evlarix.veri.account.AppSettings;
import com.evlarix.veri.model.Event;
import com.evlarix.veri.storage.CloudStorage;

import java.io.File;
import java.io.InputStream;

public interface PlatformUtils {

    void uploadFile(CloudStorage cloudStorage, File file, long mediaId);

    void updateEvent(Event event, AppSettings accountStore);

    boolean isNetworkConnected();

    void uploadFileAsync(CloudStorage cloudStorage, File file, long userId);

    boolean isWifiConnected();

    boolean hasStoragePermission();

    void startAutoSharing();

    InputStream getDefaultEventImage();

    void forceSignOut();

    Context getContext();
}
