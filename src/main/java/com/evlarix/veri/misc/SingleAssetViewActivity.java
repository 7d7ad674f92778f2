/*
 * Full-screen viewer for one asset of one event, both named by IDs in the launching intent.
 * onCreate may hand off to a block screen. Otherwise it inflates the layout and, if a zoom start
 * rectangle is passed, hides the viewer fragment. onResume loads the events once, finds the
 * matching event and fetches the asset, then shows it after 500 ms, with a thumbnail zoom
 * transition when a rectangle was given. As the fragment's host it supplies the event, storage,
 * session and a write-permission flow, and it finishes when the viewer closes or the asset is
 * removed.
 */
package com.evlarix.veri.misc;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentTransaction;

import com.evlarix.veri.AppUtils;
import com.evlarix.veri.BaseUserActivity;
import com.evlarix.veri.R;
import com.evlarix.veri.SunsetBlockScreenActivity;
import com.evlarix.veri.VeriApplication;
import com.evlarix.veri.account.AppSettings;
import com.evlarix.veri.analytics.Analytics;
import com.evlarix.veri.assetviewer.AssetViewerFragment;
import com.evlarix.veri.api.dto.AssetWrapper;
import com.evlarix.veri.dialog.PermissionsDialog;
import com.evlarix.veri.model.Asset;
import com.evlarix.veri.model.BlockData;
import com.evlarix.veri.model.Event;
import com.evlarix.veri.repository.event.EventsRepository;
import com.evlarix.veri.storage.CloudStorage;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SingleAssetViewActivity extends BaseUserActivity implements ActivityCompat.OnRequestPermissionsResultCallback,
        AssetViewerFragment.AssetViewerHost {

    /**
     * Viewer fragment from the layout, which this activity shows, opens and animates.
     */
    AssetViewerFragment  assetFragment;
    /**
     * Start rectangle from the intent; null means no zoom transition in or out.
     */
    Rect zoomRect;
    /**
     * Set once the matching event loads; a non-null value stops onResume from loading again.
     */
    Event event;
    RelativeLayout  container;
    /**
     * Both IDs come from intent extras and default to -1 when absent.
     */
    long eventId;
    long assetId;
    /**
     * Transition thumbnail, kept for the zoom-out in onViewerClosed.
     */
    Drawable thumbnail;
    /**
     * Kept between runWithPermission and the permission result, then passed to PermissionUtil.
     */
    Callback permissionCallback;
    final String tag = this.getClass().getSimpleName();

    /**
     * When the application holds a pending block that blocks the timeline, starts the block screen
     * with that data, finishes this activity and returns true so onCreate stops early.
     */
    private boolean launchBlockScreenIfNeeded() {
        VeriApplication app = (VeriApplication) this.getApplication();
        BlockData blockData = app.pendingBlock;
        if (blockData != null && blockData.blocksTimeline()) {
            Intent intent = new Intent(this, SunsetBlockScreenActivity.class);
            intent.putExtra("block_data", blockData);
            startActivity(intent);
            finish();
            return true;
        }
        return false;
    }

    /**
     * Only one asset is shown, so any removal closes the viewer; the ID is not checked.
     */
    @Override
    public void removeAsset(long assetId) {
        finish();
    }

    /**
     * Opens a one-item list at index 0 with an empty two-entry drawable cache and no thumbnail,
     * rectangle or offset.
     */
    public void showAsset(Asset asset) {
        FragmentTransaction tx = getSupportFragmentManager().beginTransaction();
        tx.show(assetFragment);

        // Commits only while the activity is alive. commitAllowingStateLoss avoids an exception
        // after state is saved, and executePendingTransactions applies the show before the
        // fragment opens the asset.
        if (!isFinishing() && !isDestroyed()) {
            tx.commitAllowingStateLoss();
            getSupportFragmentManager().executePendingTransactions();
        }

        List<Asset> assetList = new ArrayList<>();
        assetList.add(asset);

        LruCache<Long, Drawable> drawables = new LruCache<>(2);
        assetFragment.openFromTransition(assetList, 0, drawables, zoomRect, null, null, null);
    }

    public void showAssetWithTransition(Asset asset, Drawable thumbnail) {
        FragmentTransaction tx = getSupportFragmentManager().beginTransaction();
        tx.show(assetFragment);

        if (!isFinishing() && !isDestroyed()) {
            tx.commitAllowingStateLoss();
            getSupportFragmentManager().executePendingTransactions();
        }

        Rect mediaRect = new Rect();
        Point globalOffset = new Point();
        // The container's visible screen rectangle and global offset are passed to the fragment
        // with the thumbnail.
        container.getGlobalVisibleRect(mediaRect, globalOffset);
        List<Asset> assetList = new ArrayList<>();
        assetList.add(asset);

        LruCache<Long, Drawable> drawables = new LruCache<>(2);
        drawables.put(asset.id, thumbnail);
        assetFragment.openFromTransition(assetList, 0, drawables, zoomRect, thumbnail, mediaRect, globalOffset);
    }

    @Override
    public void setChromeVisible(boolean visible) {}

    @Override
    public void runWithPermission(Callback callback) {
        permissionCallback = callback;
        if (userRepo.isPermissionDenied(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            PermissionsDialog dialog = new PermissionsDialog();
            dialog.configure(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    45006, "Allow The Guest to write to phone\u2019s storage?",
                    "This lets The Guest download photos & videos onto your phone.",
                    "download asset");
            dialog.show(getSupportFragmentManager(), "perm_dialog");
        } else {
            Log.i(tag, "requesting write permissions");

            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    45006);
        }
    }

    @Override
    public void onItemFocused(int pos) {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Handles only a 45006 result for exactly one permission, the write permission, and passes
        // its first grant result with the stored callback to PermissionUtil.
        if (requestCode == 45006 &&
                permissions.length == 1 && permissions[0].equalsIgnoreCase(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            PermissionUtil.onPermissionResultWithSource(this, permissions[0], grantResults[0], permissionCallback, userRepo, "download asset");
        }
    }

    @Override
    public void onViewerClosed(int pos) {
        // With a transition, zooms back out to the start rectangle and finishes when the animation
        // calls back; otherwise finishes at once.
        if (zoomRect != null) {
            assetFragment.animateZoomOut(thumbnail, zoomRect, 0.0F, new Callback() {
                @Override
                public void onResult(Object... results) {
                    finish();
                }
            });
        } else {
            finish();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.i(tag, "config change");

        // Resumes assets only if the fragment is visible; in the transition case it stays hidden
        // until the asset is shown.
        if (!assetFragment.isHidden()) {
            assetFragment.resumeAssets();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // After a hand-off the activity is finishing, and nothing below runs.
        if (launchBlockScreenIfNeeded()) {
            return;
        }

        this.eventId = getIntent().getLongExtra("key_event_id", -1);
        this.assetId = getIntent().getLongExtra("key_asset_id", -1);
        // Four ints read below as left, top, right, bottom.
        int[] zoomRectData = getIntent().getIntArrayExtra("key_zoom_rect_start");

        LayoutInflater inflater= getLayoutInflater();
        View view= inflater.inflate(R.layout.single_asset_view_layout, null);
        assetFragment = (AssetViewerFragment)  getSupportFragmentManager().findFragmentById(R.id.asset_viewer_fragment);

        // With a start rectangle, onResume later opens the asset through the thumbnail transition
        // and onViewerClosed zooms out before finishing.
        if (zoomRectData != null) {
            zoomRect = new Rect(zoomRectData[0], zoomRectData[1], zoomRectData[2], zoomRectData[3]);

            // Hidden here and shown by showAssetWithTransition once the asset loads.
            FragmentTransaction tx = getSupportFragmentManager().beginTransaction();
            tx.hide(assetFragment);
            tx.commit();
        }

        // Records an app open from a push notification in analytics.
        if (getIntent().getBooleanExtra("from_notification", false)) {
            Analytics.track(new com.evlarix.veri.analytics.AnalyticsEvent.Builder().setEventName("Open App")
                    .addProperty("source", "push notification")
                    .build());
        }

        container = (RelativeLayout) view.findViewById(R.id.container);
        setContentView(view);

        AppUtils.setStatusBarColor2(this, getResources().getColor(R.color.status_bar_clr_trans));
    }

    @Override
    public void onLimitReached() {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i(tag, "onResume");
        Log.i(tag, "orientation: " + getResources().getConfiguration().orientation);
        // Loads at most once per instance; later resumes keep what is shown.
        if (event != null) {
            return;
        }
        // If no event has eventId, nothing is shown and the activity stays open.
        EventsRepository.getInstance().queryEvents(new EventListCallback() {
            @Override
            public void onEventsLoaded(List<Event> results) {
                for (Event event : results) {
                    if (event.id == eventId) {
                        SingleAssetViewActivity.this.event = event;
                        // Fetches the asset by assetId; on error the activity finishes.
                        components.getDataRepo().getAsset(assetId, new com.evlarix.veri.api.Callback<AssetWrapper>() {
                            @Override
                            public void onSuccess(AssetWrapper wrapper, Object... args) {
                                // The asset is shown after a fixed 500 ms delay posted on the
                                // container.
                                container.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {

                                        if (zoomRect != null) {
                                            // The transition thumbnail is read from the file
                                            // "thumb_av" in the app's files directory. It is kept
                                            // in the thumbnail field for the zoom-out in
                                            // onViewerClosed.
                                            Uri fileUri = Uri.fromFile(new File(getFilesDir(), "thumb_av"));
                                            Bitmap thumb = BitmapUtils.loadBitmap(SingleAssetViewActivity.this, fileUri);
                                            BitmapDrawable drawable = new BitmapDrawable(getResources(), thumb);
                                            thumbnail = drawable;
                                            showAssetWithTransition(wrapper.asset, drawable);
                                        } else {
                                            showAsset(wrapper.asset);
                                        }
                                    }
                                }, 500);
                            }

                            @Override
                            public void onError(String message) {
                                finish();
                            }
                        });

                        // Stops at the first event with a matching ID.
                        break;
                    }
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Portrait orientation is requested as the activity ends, except when SDK_INT equals
        // VERSION_CODES.O.
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        super.onDestroy();
    }

    @Override
    public Event getEvent() {
        return event;
    }

    @Override
    public CloudStorage getStorage() {
        return getComponents().getStorage();
    }


    @Override
    public void showExtras() {
        // Opens the details overlay in the container under the key "key_like_list_frag".
        assetFragment.showDetailsOverlay(getSupportFragmentManager(), "key_like_list_frag", R.id.container);
    }

    @Override
    public void hideExtras() {
        // Calls showOverlay with the same key that showExtras used.
        assetFragment.showOverlay(getSupportFragmentManager(), "key_like_list_frag");
    }

    @Override
    public AppSettings getSession() {
        // Returns userRepo, the same object that runWithPermission checks for denial.
        return userRepo;
    }
}
