/*
 * Implements VeriUtils on an Android Context. Avatar uploads run off the main thread, either
 * through StorageClient or through EventImageUploadTask, and network and permission checks query
 * system services. An expired token stops auto-sharing and then restarts StartActivity in a fresh
 * task. AvatarUploadCallback logs the results of uploads.
 */
package com.evlarix.veri;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import com.evlarix.veri.account.AccountApi;
import com.evlarix.veri.createevent.EventImageUploadTask;
import com.evlarix.veri.model.Event;
import com.evlarix.veri.storage.StorageClient;
import com.evlarix.veri.upload.AutoSharingService;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class VeriUtilsImpl implements VeriUtils {
    private Context context;

    public VeriUtilsImpl(Context context) {
        this.context = context;
    }

    @Override
    public void uploadAvatar(final StorageClient storageClient, final File downloadedFile, final long accountId) {
        AsyncTask.execute(() -> {
            // The key comes from the account id: account 42 uploads to avatar/42.jpg.
            final String key = "avatar/" + accountId + ".jpg";
            storageClient.upload(key, downloadedFile, 3, new AvatarUploadCallback(VeriUtilsImpl.this, key, downloadedFile));
        });
    }

    @Override
    public void configureAccount(Event event, AccountApi accountApi) {
        Utils.scheduleShareSession(context, event, accountApi);
    }

    @Override
    public boolean isWifiConnected() {
        final ConnectivityManager systemService = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Checks the Wi-Fi network itself rather than the active network, unlike
        // isNetworkConnected; a null info counts as not connected.
        final NetworkInfo activeNetworkInfo = systemService.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    @Override
    public InputStream openDefaultImage() {
        // Returns null when the asset can't be opened; the caller owns the returned stream and
        // must close it.
        InputStream is = null;
        try {
            is = context.getAssets().open("event_default_image.jpg");
        } catch (IOException e) {
            e.printStackTrace();
        }
        return is;
    }

    @Override
    public void uploadAvatarInBackground(StorageClient storageClient, File downloadedFile, long accountId) {
        // Runs on the shared thread pool, so it does not wait behind other AsyncTasks queued on
        // the default serial executor.
        new EventImageUploadTask(storageClient, downloadedFile, accountId).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void startAutoSharing() {
        AutoSharingService.startIfNeeded(context);
    }

    @Override
    public boolean isNetworkConnected() {
        final ConnectivityManager systemService = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo activeNetworkInfo = systemService.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    @Override
    public boolean hasStoragePermission() {
        // Checks only READ_EXTERNAL_STORAGE and is true only when the result equals
        // PERMISSION_GRANTED.
        return androidx.core.content.a_2.a(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void handleTokenExpired() {
        AutoSharingService.stop(context);
        Intent startActivityIntent = new Intent(context, StartActivity.class);
        startActivityIntent.putExtra("key_token_expired", true);
        // NEW_TASK lets the activity start from a non-activity context, and CLEAR_TASK clears the
        // existing task first, so StartActivity becomes its root and can read key_token_expired.
        startActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(startActivityIntent);
    }
}
