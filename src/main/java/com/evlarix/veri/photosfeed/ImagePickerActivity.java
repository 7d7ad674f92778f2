/*
 * Shows device photos and videos from a time window in a three-column grid, lets the user toggle
 * which to select, and passes the selected records to a manual upload task. onCreate reads the
 * intent extras, builds the views and calls loadAssets, which scans media on a background thread.
 * showAssets then sorts the records newest first, maps known MediaStore thumbnail paths into
 * thumbPaths, can preselect everything, and posts the list to the UI thread. The adapter binds
 * each cell: on Android Q and later it asks the ContentResolver for a thumbnail, and on older
 * versions it loads a known thumbnail file with Picasso or generates one on a worker thread.
 * selectedIds is shared by the cell click handlers, the done button label and the upload step.
 * Pressing done fetches the event's deleted assets before the upload starts, tracks an analytics
 * event and finishes with RESULT_OK.
 */
package com.evlarix.veri.photosfeed;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.provider.MediaStore;
import android.util.Log;
import android.util.Size;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.evlarix.veri.BaseActivity;
import com.evlarix.veri.R;
import com.evlarix.veri.VeriApplication;
import com.evlarix.veri.VeriLog;
import com.evlarix.veri.analytics.Analytics;
import com.evlarix.veri.analytics.AnalyticsEvent;
import com.evlarix.veri.api.Callback;
import com.evlarix.veri.api.dto.DeletedAssetsResponse;
import com.evlarix.veri.misc.BitmapUtils;
import com.evlarix.veri.model.Event;
import com.evlarix.veri.repository.event.EventsRepository;
import com.evlarix.veri.upload.PhotoScanner;
import com.evlarix.veri.upload.PhotoUploadDatabase;
import com.evlarix.veri.upload.UploadRecord;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@SuppressWarnings("Convert2Lambda")
public class ImagePickerActivity extends BaseActivity {

    Button doneButton;
    View doneButtonLayout;
    /**
     * -1 when the intent has no event id; passed unchanged to the deleted-assets call and to the
     * upload task.
     */
    long eventId;
    String eventName;
    /**
     * Edge of each square cell in pixels, taken from VeriApplication.thumbnailSize; also the size
     * requested for system thumbnails on Q and later.
     */
    int columnWidth;

    /**
     * When true, showAssets replaces the selection with every scanned record.
     */
    boolean selectAll;
    final int maxCacheSize = 30;
    ExecutorService executor;
    final String logTag = this.getClass().getSimpleName();

    /**
     * showAssets fills this with records that have no MediaStore thumbnail path; its size is
     * logged.
     */
    List<UploadRecord> missingThumbs;
    /**
     * Adapter data. Empty until showAssets swaps in the sorted list on the UI thread.
     */
    List<UploadRecord> items;
    /**
     * Maps media id to thumbnail file path. It is synchronized because generateThumbnail threads
     * write to it while the UI thread reads it.
     */
    Map<Long, String> thumbPaths;
    /**
     * Every scanned record, keyed by its sequence (the MediaStore id). It turns selectedIds back
     * into records, and the thumbnail loaders use it to drop rows for other media.
     */
    Map<Long, UploadRecord> itemsById;
    /**
     * Used as a set: only the keys matter and every value is null.
     */
    Map<Long, Void> selectedIds;

    ImagePickerActivity.ThumbnailAdapter adapter;
    View progressBar;

    /**
     * Kept to at most maxCacheSize entries by the removeEldestEntry override in onCreate; the
     * oldest inserted entry is dropped first.
     */
    LinkedHashMap<Long, Bitmap> bitmapCache;
    /**
     * A missing extra (-1) becomes 0 here and Long.MAX_VALUE for endTime in onCreate, which leaves
     * that side of the scan open.
     */
    long startTime;
    long endTime;
    boolean applyFilter;

    /**
     * Grid adapter over items. Each cell view carries a ThumbnailHolder tag that binds one record
     * and shows its image, play overlay and selection overlay.
     */
    public class ThumbnailAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Per-cell state. item and thumbPath change on each bind, so asynchronous results compare
         * item before they touch the view.
         */
        private class ThumbnailHolder {

            public ImageView imageView;
            public View selectedOverlay;
            public View playOverlay;
            String thumbPath;
            public UploadRecord item;
            /**
             * Set by showThumbnail when no path is known; generateThumbnail returns at once while
             * it is false.
             */
            boolean generating;

            public void bind(UploadRecord record) {
                this.item = record;
                // Null until MediaStore or a generation run has produced a path for this id.
                this.thumbPath = thumbPaths.get(record.sequence);
                // attempts doubles as the cached EXIF rotation. showAssets resets it to -1, so the
                // file header is read only on the first bind of each photo. Later binds reuse the
                // stored 0, 90, 180 or 270. Videos keep -1, which the thumbnail load treats as 0.
                if (!record.isPhoto() || record.attempts != -1) return;
                File file = new File(record.url);
                int rotation = 0;
                try {
                    ExifInterface exif = new ExifInterface(file.getAbsolutePath());
                    int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                    if (orientation == ExifInterface.ORIENTATION_ROTATE_90) rotation = 90;
                    else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) rotation = 180;
                    else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) rotation = 270;
                } catch (IOException ignored) {}
                // Example: ORIENTATION_ROTATE_90 stores 90, and showThumbnail passes it to
                // Picasso's rotate.
                record.attempts = rotation;
            }

            /**
             * These three record which MediaStore thumbnail request is in flight, so showThumbnail
             * can cancel it. requestedVideo decides between the Video and the Images cancel call.
             */
            private boolean requested;
            private long requestedId;
            private boolean requestedVideo;

            /**
             * Path for Q and later. It loads synchronously on the calling thread, which is the UI
             * thread when getView calls it. It requests a columnWidth-square thumbnail for the
             * content URI built from the record id.
             */
            private void loadSystemThumbnail() {
                ContentResolver resolver = getContentResolver();
                try {
                    Bitmap bitmap;
                    if (this.item.isPhoto()) {
                        // The id is appended to the Images or Video collection URI, so id 42 gives
                        // a URI ending in /42.
                        bitmap = resolver.loadThumbnail(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, Long.toString(this.item.sequence)), new Size(columnWidth, columnWidth), new CancellationSignal());
                    } else {
                        bitmap = resolver.loadThumbnail(Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, Long.toString(this.item.sequence)), new Size(columnWidth, columnWidth), new CancellationSignal());
                    }
                    this.imageView.setImageBitmap(bitmap);
                    // assetType 1 hides the play overlay and assetType 2 shows it. Other types
                    // keep the invisible state that getView set.
                    if ((this.item.assetType == 1) && (this.playOverlay.getVisibility() == View.VISIBLE)) this.playOverlay.setVisibility(View.INVISIBLE);
                    else if ((this.item.assetType == 2) && (this.playOverlay.getVisibility() == View.INVISIBLE)) this.playOverlay.setVisibility(View.VISIBLE);
                    if (selectedIds.containsKey(this.item.sequence)) this.selectedOverlay.setVisibility(View.VISIBLE);
                    else this.selectedOverlay.setVisibility(View.INVISIBLE);
                } catch (IOException e) {
                    e.printStackTrace();
                    if (selectedIds.containsKey(this.item.sequence)) this.selectedOverlay.setVisibility(View.VISIBLE);
                    else this.selectedOverlay.setVisibility(View.INVISIBLE);
                }
            }

            /**
             * Path for versions before Q. It shows the known thumbnail file, or starts generating
             * one when there is no path yet.
             */
            private void showThumbnail() {
                // requested is true while generateThumbnail is waiting on MediaStore, so
                // re-showing cancels that pending request for the item it was made for before
                // starting again.
                if (this.requested) {
                    this.requested = false;
                    Log.i(logTag, "canceling thumbnail request");
                    if (this.requestedVideo) MediaStore.Video.Thumbnails.cancelThumbnailRequest(getContentResolver(), this.requestedId);
                    else MediaStore.Images.Thumbnails.cancelThumbnailRequest(getContentResolver(), this.requestedId);
                }
                // With no path, generation runs on a new thread. When that thread finds a path, it
                // posts back and calls this method again with the path set.
                if (this.thumbPath == null) {
                    this.generating = true;
                    Runnable task = new Runnable() { @Override public void run() { generateThumbnail(); } };
                    Thread thread = new Thread(task);
                    thread.start();
                } else this.generating = false;
                if (this.thumbPath != null) {
                    // fit() sizes the decode to the measured cell, and centerCrop fills the
                    // square. The rotation comes from the EXIF value cached by bind.
                    Picasso.with(ImagePickerActivity.this).load(new File(this.thumbPath)).centerCrop().fit().rotate((float) Math.max(this.item.attempts, 0)).into(this.imageView, new com.squareup.picasso.Callback() {
                        @Override
                        public void onSuccess() {
                            progressBar.setVisibility(View.INVISIBLE);
                        }
                        @Override
                        public void onError() {
                            Log.i(logTag, "error loading thumb: " + thumbPath);
                        }
                    });
                    if ((this.item.assetType == 1) && (this.playOverlay.getVisibility() == View.VISIBLE)) this.playOverlay.setVisibility(View.INVISIBLE);
                    else if ((this.item.assetType == 2) && (this.playOverlay.getVisibility() == View.INVISIBLE)) this.playOverlay.setVisibility(View.VISIBLE);
                    if (selectedIds.containsKey(this.item.sequence)) this.selectedOverlay.setVisibility(View.VISIBLE);
                    else this.selectedOverlay.setVisibility(View.INVISIBLE);
                } else Log.i(logTag, "null thumb");
            }

            /**
             * Runs on a worker thread. It asks MediaStore for a mini thumbnail and then reads that
             * thumbnail's file path. For a video with no thumbnail row, it decodes a frame itself
             * and saves it to the cache directory.
             */
            private void generateThumbnail() {
                if (!this.generating) return;
                // Copied to a local because bind can replace this.item while the thread runs; the
                // final post compares against this copy.
                final UploadRecord item = this.item;
                String thumbPath = null;
                // Set before the blocking getThumbnail call, so showThumbnail on the UI thread can
                // cancel this request.
                this.requestedId = item.sequence;
                this.requestedVideo = item.assetType != 1;
                this.requested = true;
                if (item.assetType == 1) {
                    // The returned bitmap is not used. The call makes MediaStore produce the mini
                    // thumbnail if it is absent, so the query below can find its path.
                    MediaStore.Images.Thumbnails.getThumbnail(getContentResolver(), item.sequence, MediaStore.Images.Thumbnails.MINI_KIND, null);
                    VeriLog.logInfo(logTag, "generating thumbnail for image id: " + item.sequence);
                    String[] projection = { MediaStore.Images.Thumbnails.DATA };
                    Cursor cur = MediaStore.Images.Thumbnails.queryMiniThumbnail(getContentResolver(), item.sequence, MediaStore.Images.Thumbnails.MINI_KIND, projection);
                    if (cur != null) {
                        // Only the first matching row is read.
                        if (cur.moveToFirst()) {
                            int column_index_data = cur.getColumnIndex(MediaStore.Images.Thumbnails.DATA);
                            thumbPath = cur.getString(column_index_data);
                        }
                        cur.close();
                    }
                } else {
                    MediaStore.Video.Thumbnails.getThumbnail(getContentResolver(), item.sequence, MediaStore.Video.Thumbnails.MINI_KIND, null);
                    Uri uri = MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI;
                    String[] projection = { MediaStore.Video.Thumbnails.VIDEO_ID, MediaStore.Video.Thumbnails.DATA };
                    String selection = MediaStore.Video.Thumbnails.VIDEO_ID + "=?";
                    String[] selectionArgs = new String[] { String.valueOf(item.sequence) };
                    Cursor cursor = getContentResolver().query(uri, projection, selection, selectionArgs, null);
                    if (cursor != null) {
                        int columnIndex = cursor.getColumnIndex(MediaStore.Video.Thumbnails.DATA);
                        cursor.getColumnIndex(MediaStore.Video.Thumbnails.VIDEO_ID);
                        // If several rows match the video id, the last one read wins.
                        while (cursor.moveToNext()) {
                            String path = cursor.getString(columnIndex);
                            thumbPath = path;
                        }
                        cursor.close();
                    }

                    // Fallback when MediaStore has no thumbnail row: decode a frame from the video
                    // file at item.url.
                    if (thumbPath == null) {
                        Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(item.url, MediaStore.Video.Thumbnails.MINI_KIND);
                        if (bitmap == null) VeriLog.logInfo(logTag, "unable to generate video thumbnail: " + item.url);
                        else {
                            // Example: id 42 is written as thumb_42.jpg in getCacheDir(), with 90
                            // and JPEG passed to BitmapUtils.saveBitmap.
                            String fileName = "thumb_" + item.sequence + ".jpg";
                            File file = new File(getCacheDir(), fileName);
                            BitmapUtils.saveBitmap(file, bitmap, 90, Bitmap.CompressFormat.JPEG);
                            // Points to the same location as file, kept as a string for
                            // thumbPaths.
                            thumbPath = getCacheDir().getAbsolutePath() + "/" + fileName;
                            VeriLog.logInfo(logTag, "generating thumb for video and caching: " + bitmap + ", local url: " + thumbPath);
                        }
                    }
                }

                if (thumbPath == null) Log.i(logTag, "thumb still null after trying to generate");
                else {
                    // Stored before posting, so a later bind of the same id finds the path and
                    // does not generate again.
                    thumbPaths.put(item.sequence, thumbPath);
                    // The request has completed, so there is nothing left for showThumbnail to
                    // cancel.
                    this.requested = false;
                    final String generatedPath = thumbPath;
                    // Applied only if the holder still shows the same record. If the cell was
                    // recycled for another record, that cell is left alone, but the path stays in
                    // thumbPaths for later binds.
                    imageView.post(new Runnable() { @Override public void run() { if (ThumbnailHolder.this.item == item) { ThumbnailHolder.this.thumbPath = generatedPath; showThumbnail(); } } });
                }
            }
        }

        /**
         * Toggles the bound record's id in selectedIds, redraws the grid so the overlays update,
         * and refreshes the done button.
         */
        private class ThumbnailOnClick implements View.OnClickListener {
            private ImagePickerActivity.ThumbnailAdapter.ThumbnailHolder holder;
            public ThumbnailOnClick(ImagePickerActivity.ThumbnailAdapter.ThumbnailHolder holder) {
                this.holder = holder;
            }
            @Override
            public void onClick(View v) {
                if (selectedIds.containsKey(this.holder.item.sequence)) selectedIds.remove(this.holder.item.sequence);
                else selectedIds.put(this.holder.item.sequence, null);
                // Rebinding the visible cells resets each selection overlay from selectedIds.
                notifyDataSetChanged();
                ImagePickerActivity.this.updateDoneButton();
            }
        }

        /**
         * A cell and its holder are inflated only when no recycled view is passed. A recycled view
         * reuses the holder stored in its tag.
         */
        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ImagePickerActivity.ThumbnailAdapter.ThumbnailHolder holder;
            if (view == null) {
                view = getLayoutInflater().inflate(R.layout.thumbnail_select_image, null);
                view.setLayoutParams(new AbsListView.LayoutParams(columnWidth, columnWidth));
                holder = new ImagePickerActivity.ThumbnailAdapter.ThumbnailHolder();
                holder.imageView = view.findViewById(R.id.base_image_view);
                holder.selectedOverlay = view.findViewById(R.id.selected_image_overlay);
                holder.playOverlay = view.findViewById(R.id.video_play_overlay);
                view.setTag(holder);
                view.setOnClickListener(new ImagePickerActivity.ThumbnailAdapter.ThumbnailOnClick(holder));
            }

            UploadRecord record = items.get(i);
            holder = (ImagePickerActivity.ThumbnailAdapter.ThumbnailHolder) view.getTag();
            // bind comes first, so item and thumbPath are current before the old picture is
            // cleared and the new one is loaded.
            holder.bind(record);
            holder.imageView.setImageBitmap(null);
            holder.imageView.setTag("");
            holder.playOverlay.setVisibility(View.INVISIBLE);
            // Q and later use ContentResolver.loadThumbnail, which was added in that version.
            // Older versions use the path lookup and generation above.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) holder.loadSystemThumbnail();
            else holder.showThumbnail();
            // A record without a url is only logged, and its cell is left empty.
            if (record.url == null) {
                VeriLog.logError(logTag, "media with null thumb url: " + record.sequence);
                holder.imageView.setImageBitmap(null);
            }
            return view;
        }

    }

    /**
     * Runs the scan off the UI thread. showAssets also runs on that worker thread and posts its
     * view updates.
     */
    private void loadAssets(long startTime, long endTime) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                PhotoScanner scanner = new PhotoScanner(ImagePickerActivity.this);
                List<UploadRecord> list = scanner.getAllMedia(startTime, endTime, applyFilter);
                showAssets(list);
            }
        };
        Thread th = new Thread(runnable);
        th.start();
    }

    /**
     * Runs on the scan thread. It sets each record's attempts to -1, the marker for rotation not
     * yet read, indexes the records by id, sorts them, and collects thumbnail paths before the UI
     * sees the list.
     */
    private void showAssets(List<UploadRecord> records) {
        List<UploadRecord> sorted = new ArrayList<>();
        for (UploadRecord info: records) {
            info.attempts = -1;
            this.itemsById.put(info.sequence, info);
            sorted.add(info);
        }

        // Newest first: dateTaken 200 sorts before 100. Equal dates keep their scan order because
        // Collections.sort is stable.
        Collections.sort(sorted, new Comparator<UploadRecord>() {
            @Override
            public int compare(UploadRecord o1, UploadRecord o2) {
                if (o1.dateTaken > o2.dateTaken) return -1;
                if (o1.dateTaken == o2.dateTaken) return 0;
                else return 1;
            }
        });

        // These must come after itemsById is filled, because the loaders keep only rows whose id
        // is already in it.
        this.loadImageThumbnails();
        this.loadVideoThumbnails();
        for (UploadRecord record: sorted) {
            String path = this.thumbPaths.get(record.sequence);
            if (path == null) missingThumbs.add(record);
        }
        VeriLog.logInfo(logTag, "missing " + missingThumbs.size() + " thumbnails, generating in bg");

        // Every scanned id becomes selected. The button update is posted because this code runs
        // off the UI thread.
        if (this.selectAll) {
            this.selectedIds.clear();
            for (UploadRecord item: sorted) {
                this.selectedIds.put(item.sequence, null);
                Log.i(logTag, "putting media id: " + item.sequence + " selected");
            }
            doneButton.post(new Runnable() { @Override public void run() { ImagePickerActivity.this.updateDoneButton(); } });
        }
        
        // items is replaced on the UI thread, together with the adapter notification, so the grid
        // only ever sees a complete list.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(View.GONE);
                items = sorted;
                adapter.notifyDataSetChanged();
                if (!items.isEmpty()) adapter.getView(0, null, null).invalidate();
            }
        });
    }

    /**
     * Fetches the event's deleted assets first. On success it builds a ManualUploadTask from the
     * selected records, that list and the account's wifiOnly setting.
     */
    private void uploadSelected() {
        this.components.getDataRepo().getDeletedAssets(this.eventId, new Callback<DeletedAssetsResponse>() {
            @Override
            public void onSuccess(DeletedAssetsResponse response, Object... args) {
                List<UploadRecord> selected = new ArrayList<>();
                // The selection is read when the response arrives, and each id is mapped back to
                // its record through itemsById.
                for (long id: selectedIds.keySet()) {
                    UploadRecord record = itemsById.get(id);
                    selected.add(record);
                }
                VeriLog.logInfo(logTag, "starting manual upload task with " + selected.size() + " assets");
                ManualUploadTask task = new ManualUploadTask(getApplicationContext(), eventName, eventId, PhotoUploadDatabase.getInstance(getApplicationContext()), components.getDataRepo(), selected, response.deletedAssets, components.getUserRepo().getAccount().wifiOnly);
                // THREAD_POOL_EXECUTOR runs the upload in parallel with other AsyncTasks instead
                // of on the default serial queue.
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }

            @Override
            public void onError(String err) {
                // On error nothing is uploaded, and the toast is the only sign of it.
                Toast.makeText(ImagePickerActivity.this, getString(R.string.general_api_err), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Reads every video thumbnail row and keeps only those whose VIDEO_ID belongs to a scanned
     * record. If an id has several rows, the last one read wins.
     */
    private void loadVideoThumbnails() {
        Uri uri = MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI;
        String[] projection = { MediaStore.Video.Thumbnails.VIDEO_ID, MediaStore.Video.Thumbnails.DATA };
        Cursor cursor = getContentResolver().query(uri, projection, null, null, MediaStore.Video.Thumbnails.VIDEO_ID + " DESC");
        if (cursor != null) {
            int columnIndex = cursor.getColumnIndex(MediaStore.Video.Thumbnails.DATA);
            int videoIdCol = cursor.getColumnIndex(MediaStore.Video.Thumbnails.VIDEO_ID);
            while (cursor.moveToNext()) {
                String thumbnail = cursor.getString(columnIndex);
                long videoId = cursor.getLong(videoIdCol);
                if (this.itemsById.containsKey(videoId)) this.thumbPaths.put(videoId, thumbnail);
            }
            cursor.close();
        }
    }

    /**
     * Same as loadVideoThumbnails, but for images keyed by IMAGE_ID; both write into the same
     * thumbPaths map.
     */
    private void loadImageThumbnails() {
        Uri uri = MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI;
        String[] projection = { MediaStore.Images.Thumbnails.IMAGE_ID, MediaStore.Images.Thumbnails.DATA };
        Cursor cursor = getContentResolver().query(uri, projection, null, null, MediaStore.Images.Thumbnails.IMAGE_ID + " DESC");
        if (cursor != null) {
            int columnIndex = cursor.getColumnIndex(MediaStore.Images.Thumbnails.DATA);
            int idColumnIndex = cursor.getColumnIndex(MediaStore.Images.Thumbnails.IMAGE_ID);
            while (cursor.moveToNext()) {
                String thumbnail = cursor.getString(columnIndex);
                long id = cursor.getLong(idColumnIndex);
                if (this.itemsById.containsKey(id)) this.thumbPaths.put(id, thumbnail);
            }
            cursor.close();
        }
    }

    /**
     * Hides the button bar when nothing is selected. Otherwise it counts the selected photos
     * (assetType 1) and videos (assetType 2) for the label.
     */
    private void updateDoneButton() {
        if (selectedIds.size() == 0) {
            doneButtonLayout.setVisibility(View.GONE);
            return;
        }
        doneButtonLayout.setVisibility(View.VISIBLE);
        int numPhotos = 0;
        int numVideos = 0;
        List<Long> ids = new ArrayList<>(selectedIds.keySet());
        for (Long id: ids) {
            UploadRecord item = this.itemsById.get(id);
            if (item.assetType == 1) numPhotos++;
            else if (item.assetType == 2) numVideos++;
        }

        String label = "";
        // Example: 2 photos and 1 video give "Upload 3 Photos/Videos", and a single photo gives
        // "Upload 1 Photo". A selection with only other asset types leaves the label empty.
        if ((numPhotos > 0) && (numVideos > 0)) label = "Upload " + (numPhotos + numVideos) + " Photos/Videos";
        else if (numPhotos > 0) label = (numPhotos == 1) ? "Upload 1 Photo" : "Upload " + numPhotos + " Photos";
        else if (numVideos > 0) label = (numVideos == 1) ? "Upload 1 Video" : "Upload " + numVideos + " Videos";

        doneButton.setText(label);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // -1 marks a missing extra and is replaced before scanning starts.
        this.startTime = getIntent().getLongExtra("key_start_time", -1);
        this.endTime = getIntent().getLongExtra("key_end_time", -1);
        this.applyFilter = getIntent().getBooleanExtra("key_apply_filter", false);

        eventId = getIntent().getLongExtra("key_event_id", -1);
        eventName = getIntent().getStringExtra("key_event_name");
        selectAll = getIntent().getBooleanExtra("key_select_all", false);
        executor = Executors.newFixedThreadPool(64);
        missingThumbs = new ArrayList<>();
        items = new ArrayList<>();
        thumbPaths = Collections.synchronizedMap(new HashMap<>());
        itemsById = new HashMap<>();
        selectedIds = new HashMap<>();
        // Example: with maxCacheSize 30, the 31st put evicts the oldest entry.
        bitmapCache = new LinkedHashMap<Long, Bitmap>(maxCacheSize) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<Long, Bitmap> eldest) {
                return size() > maxCacheSize;
            }
        };
        View view = getLayoutInflater().inflate(R.layout.multi_picker_layout, null);
        progressBar = view.findViewById(R.id.progress_bar);
        // Stays visible until showAssets posts the scanned list.
        progressBar.setVisibility(View.VISIBLE);
        doneButtonLayout = view.findViewById(R.id.done_button_layout);
        doneButton = view.findViewById(R.id.done_button);
        doneButton.setOnClickListener(new View.OnClickListener() {
            // Skips tracking when the repository delivers a null event; the action source comes
            // from the key_source extra.
            private void trackUpload(int numFiles, Event event) {
                if (event != null) {
                    AnalyticsEvent analyticsEvent = new AnalyticsEvent.Builder()
                            .setEventName("Upload Asset")
                            .setAction("manual upload")
                            .setActionSource(getIntent().getStringExtra("key_source"))
                            .addProperty("userAssetsUploaded", numFiles)
                            .build();
                    Analytics.trackWithInfo(analyticsEvent, event);
                }
            }

            @Override
            public void onClick(View view) {
                // Starts the asynchronous upload chain; the activity finishes below without
                // waiting for it.
                uploadSelected();
                Intent resultIntent = new Intent();
                int numPhotos = 0;
                int numVideos = 0;
                for (long id: selectedIds.keySet()) {
                    UploadRecord item = itemsById.get(id);
                    // Only assetType 1 and 2 are counted, so numFiles can be smaller than the
                    // selection size.
                    if (item.assetType == 2) numVideos++;
                    else if (item.assetType == 1) numPhotos++;
                }
                int numFiles = numPhotos + numVideos;
                // The count is captured now, and trackUpload runs whenever the event is delivered
                // to this observer.
                EventsRepository.getInstance().getEvent(eventId).observe(ImagePickerActivity.this, event -> this.trackUpload(numFiles, event));
                ImagePickerActivity.this.setResult(RESULT_OK);
                ImagePickerActivity.this.finish();
            }
        });
        View xButton = view.findViewById(R.id.x_button);
        xButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ImagePickerActivity.this.setResult(RESULT_CANCELED, null);
                ImagePickerActivity.this.finish();
            }
        });

        // Must be set before the adapter is attached, because getView and the thumbnail requests
        // size cells with it.
        columnWidth = VeriApplication.thumbnailSize;
        GridView gridView = view.findViewById(R.id.grid_view);
        gridView.setNumColumns(3);
        gridView.setColumnWidth(columnWidth);
        gridView.setHorizontalSpacing(1);
        gridView.setVerticalSpacing(1);
        gridView.setAdapter(adapter = new ImagePickerActivity.ThumbnailAdapter());
        setContentView(view);

        // Scanning starts only after setContentView, so progressBar, doneButton and the adapter
        // exist when showAssets posts to them.
        if (this.startTime == -1) this.startTime = 0;
        if (this.endTime == -1) this.endTime = Long.MAX_VALUE;
        loadAssets(this.startTime, this.endTime);
    }

}
