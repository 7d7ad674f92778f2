package com.evlarix.veri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import com.evlarix.veri.model.Asset;
import com.evlarix.veri.stubs.StandInServer;
import com.evlarix.veri.upload.PhotoUploadDatabase;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

@RunWith(RobolectricTestRunner.class)
public class DownloaderServiceTest {

    /** The device's media store, as far as saving into the gallery uses it. */
    public static class MediaStoreProvider extends ContentProvider {
        static final List<ContentValues> rows = new ArrayList<>();

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 1; }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            values.put(MediaStore.MediaColumns.DATA, new File(getContext().getCacheDir(),
                    values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME)).getPath());
            rows.add(values);
            return ContentUris.withAppendedId(uri, rows.size() - 1);
        }

        @Override
        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.MediaColumns.DATA});
            cursor.addRow(new Object[]{rows.get((int) ContentUris.parseId(uri)).getAsString(MediaStore.MediaColumns.DATA)});
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) {
            File file = new File(rows.get((int) ContentUris.parseId(uri)).getAsString(MediaStore.MediaColumns.DATA));
            try {
                return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private static StandInServer server;

    @BeforeClass
    public static void startServer() {
        server = StandInServer.start();
    }

    @Test
    public void downloadAllSavesEachPhotoIntoTheGalleryAndRecordsIt() throws Exception {
        VeriApplication app = (VeriApplication) RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        new OkHttpClient().newCall(new Request.Builder().url(server.storageUrl() + "veri-images/pic5_hr.jpg")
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
        for (int i = 0; i < 100 && store.countCompletedEvents(9) == 0; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals(1, MediaStoreProvider.rows.size());
        assertEquals("Picnic_5.jpg", MediaStoreProvider.rows.get(0).getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertTrue(new File(MediaStoreProvider.rows.get(0).getAsString(MediaStore.MediaColumns.DATA)).length() > 0);
        assertEquals(1, store.countCompletedEvents(9));
    }
}
