package com.evlarix.veri;

import static com.evlarix.veri.SignedInUser.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.evlarix.veri.model.Asset;
import com.evlarix.veri.photosfeed.DeviceMedia;
import com.evlarix.veri.stubs.StandInServer;
import com.evlarix.veri.upload.PhotoUploadDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

@RunWith(RobolectricTestRunner.class)
public class DownloaderServiceTest {

    @Test
    public void downloadAllSavesEachPhotoIntoTheGalleryAndRecordsIt() throws Exception {
        VeriApplication app = (VeriApplication) RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        DeviceMedia.install(app.getCacheDir());
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        new OkHttpClient().newCall(new Request.Builder().url(StandInServer.start().storageUrl() + "veri-images/pic5_hr.jpg")
                .put(RequestBody.create(MediaType.get("image/jpeg"), jpeg.toByteArray())).build()).execute().close();
        Asset asset = new Asset();
        asset.id = 5;
        asset.type = 1;
        asset.mediaKey = "pic5";
        asset.timestamp = 1700000000000L;
        PhotoUploadDatabase store = PhotoUploadDatabase.getInstance(app);
        store.queueDownload(asset, 9, "Picnic");

        Robolectric.buildService(DownloaderService.class, new Intent().putExtra("key_event_name", "Picnic"))
                .create().startCommand(0, 1);
        waitFor(() -> "Download Complete!".equals(ShadowToast.getTextOfLatestToast()));

        assertEquals(1, DeviceMedia.saved.size());
        assertEquals("saved_0_Picnic_5.jpg", DeviceMedia.saved.get(0).getName()); // saved_<row>_<display name>
        assertTrue(DeviceMedia.saved.get(0).length() > 0);
        assertEquals(1, store.countCompletedEvents(9));
    }
}
