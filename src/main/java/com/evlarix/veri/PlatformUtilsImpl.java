/*
 * Implements PlatformUtils over the Context passed at construction. Network and permission checks
 * read system services, uploads run off the calling thread through AsyncTask, and the other calls
 * hand work to AppUtils, AutoSharingService, the asset manager or a fresh StartActivity.
 */
package com.evlarix.veri;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import androidx.core.app.ActivityCompat;

import com.evlarix.veri.account.AppSettings;
import com.evlarix.veri.createevent.ImageUploadTask;
import com.evlarix.veri.model.Event;
import com.evlarix.veri.storage.CloudStorage;
import com.evlarix.veri.upload.AutoSharingService;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class PlatformUtilsImpl implements PlatformUtils {

    private Context context;

    public PlatformUtilsImpl(Context context) {
        this.context = context;
    }

    /**
     * Stores the file under the key "avatar/<userId>.jpg", so user 42 gives "avatar/42.jpg". The
     * outcome is only logged, so callers learn nothing of success or failure.
     */
    private void uploadAvatar(long userId, CloudStorage cloudStorage, File file) {
        final String key = "avatar/" + userId + ".jpg";
        cloudStorage.upload(key, file, 3, new CloudStorage.UploadCallback() {
            @Override
            public void onError(String errorMessage) {
                LogUtil.logError("AcmeUtilsImpl", "exception uploading avatar: "+errorMessage);
            }

            @Override
            public void onRetry() {

            }

            @Override
            public void onSuccess() {
                LogUtil.logInfo("AcmeUtilsImpl","successfully uploaded avatar to s3 - key: "+key+", file: "+file.getAbsolutePath());

            }
        });
    }

    @Override
    public void uploadEventImage(CloudStorage cloudStorage, File file, long eventId) {
        // Uses the thread pool executor, so several event image uploads can run at once rather
        // than queuing on AsyncTask's serial executor.
        new ImageUploadTask(cloudStorage, file, eventId).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void scheduleShareSession(Event event, AppSettings settings) {
        AppUtils.scheduleShareSession(context, event, settings);
    }

    @Override
    public boolean isNetworkConnected() {
        ConnectivityManager conMgr =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = conMgr.getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.isConnected());
    }

    @Override
    public void uploadAvatarAsync(CloudStorage cloudStorage, File file, long userId) {
        // AsyncTask.execute(Runnable) uses the shared serial executor, so avatar uploads queue one
        // after another off the caller's thread.
        AsyncTask.execute(() -> uploadAvatar(userId, cloudStorage, file));
    }

    @Override
    public boolean isWifiConnected() {
        ConnectivityManager conMgr =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Asks about the Wi-Fi network specifically, not the active one. A null result, such as
        // when the type is unsupported, returns false.
        NetworkInfo networkInfo = conMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return (networkInfo != null && networkInfo.isConnected());
    }

    @Override
    public boolean hasStoragePermission() {
        // Only read access to external storage is checked, and any result other than granted
        // returns false.
        int hasPermission = ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE);
        if (hasPermission != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        return true;
    }

    @Override
    public void startAutoSharing() {
        AutoSharingService.startIfNeeded(context);
    }

    @Override
    public InputStream getDefaultEventImage() {
        AssetManager assetManager = context.getAssets();

        // Stays null if the asset cannot be opened, so callers must handle a null stream. On
        // success the caller owns the open stream and should close it.
        InputStream ims = null;
        try {
            ims = assetManager.open("event_default_image.jpg");
        }
        catch(IOException e) {
            e.printStackTrace();
        }

        return ims;
    }

    @Override
    public void forceSignOut(){
        // Auto sharing is stopped before StartActivity is launched with key_token_expired set to
        // true.
        AutoSharingService.stopSharing(context);
        Intent i = new Intent(context, StartActivity.class);
        i.putExtra("key_token_expired", true);
        // NEW_TASK lets a non-Activity context start the activity, and CLEAR_TASK drops the
        // existing back stack so StartActivity is the only screen.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(i);
    }

    @Override
    public Context getContext() {
        return context;
    }
}
