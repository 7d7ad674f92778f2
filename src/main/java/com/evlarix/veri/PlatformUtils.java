/*
 * Declares device-side services: network and Wi-Fi checks, the storage permission check, event
 * image and avatar uploads to CloudStorage, share scheduling, starting auto-sharing, forced
 * sign-out, a default event image and the Android Context.
 */
package com.evlarix.veri;

import android.content.Context;

import com.evlarix.veri.account.AppSettings;
import com.evlarix.veri.model.Event;
import com.evlarix.veri.storage.CloudStorage;

import java.io.File;
import java.io.InputStream;

public interface PlatformUtils {

    void uploadEventImage(CloudStorage cloudStorage, File file, long eventId);

    void scheduleShareSession(Event event, AppSettings settings);

    boolean isNetworkConnected();

    void uploadAvatarAsync(CloudStorage cloudStorage, File file, long userId);

    boolean isWifiConnected();

    boolean hasStoragePermission();

    void startAutoSharing();

    InputStream getDefaultEventImage();

    void forceSignOut();

    Context getContext();
}
