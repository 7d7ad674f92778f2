/*
 * Shows one event's photos and GIFs in a three-column staggered grid under a full-width header,
 * and hosts the full-screen asset viewer that opens from a tapped tile. Pages are requested from
 * the data repository by loadFeed (first page) and loadOlderImages (next page); each page passes
 * through onImagesLoaded into the shared assets list, and FeedAdapter mirrors that list as
 * FeedEntry items behind the header and an optional thank-you cell. The fields loading, reachedEnd
 * and showThankYou are shared by the scroll listener, the click handler and the viewer callbacks,
 * and showThankYou shifts every asset's adapter position by one. onCreate builds the views and the
 * adapter, onStart picks the sort order and loads the first page, and onResume and onPause
 * register and unregister the broadcast receivers as a pair. The activity also handles the upload,
 * download-all, permission, review-prompt and event-status flows driven by PhotosFeedViewModel
 * observers.
 */
package com.evlarix.veri.photosfeed;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.util.LruCache;
import android.view.Display;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.app.ActivityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelProviders;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.evlarix.veri.AppUtils;
import com.evlarix.veri.BaseUserActivity;
import com.evlarix.veri.DownloaderService;
import com.evlarix.veri.PlatformUtilsImpl;
import com.evlarix.veri.R;
import com.evlarix.veri.VeriApplication;
import com.evlarix.veri.VeriLog;
import com.evlarix.veri.account.AppSettings;
import com.evlarix.veri.analytics.Analytics;
import com.evlarix.veri.analytics.AnalyticsEvent;
import com.evlarix.veri.api.Callback;
import com.evlarix.veri.api.dto.AssetListResponse;
import com.evlarix.veri.api.dto.AssetsResponse;
import com.evlarix.veri.api.model.EditEventRequest;
import com.evlarix.veri.assetviewer.AssetViewerFragment;
import com.evlarix.veri.dialog.ChangeOfTermsDialog;
import com.evlarix.veri.dialog.ExtendAutoShareDialog;
import com.evlarix.veri.dialog.PermissionsDialog;
import com.evlarix.veri.dialog.ReviewPopupDialog;
import com.evlarix.veri.dialog.ShareToSingleEventDialog;
import com.evlarix.veri.eventsettings.EditEventActivity;
import com.evlarix.veri.guestlist.framework.GuestListActivity;
import com.evlarix.veri.homefeed.framework.HomeActivity;
import com.evlarix.veri.homefeed.framework.SplashFragment;
import com.evlarix.veri.misc.AspectRatio;
import com.evlarix.veri.misc.PermissionUtil;
import com.evlarix.veri.misc.PhotoPicker;
import com.evlarix.veri.misc.ResultCallback;
import com.evlarix.veri.misc.UploadBarView;
import com.evlarix.veri.model.Asset;
import com.evlarix.veri.model.AssetCacheEntry;
import com.evlarix.veri.model.BannerConfig;
import com.evlarix.veri.model.Event;
import com.evlarix.veri.model.SessionState;
import com.evlarix.veri.photosfeed.viewmodel.PhotosFeedViewModel;
import com.evlarix.veri.repository.event.EventsRepository;
import com.evlarix.veri.storage.CloudStorage;
import com.evlarix.veri.upload.AssetUploaderWorker;
import com.evlarix.veri.upload.AutoSharingService;
import com.evlarix.veri.upload.PhotoUploadDatabase;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

/**
 * Acts as the AssetViewerHost, so the viewer fragment calls back into onViewerClosed,
 * onItemFocused, removeAsset, showExtras and hideExtras. It also serves as the swipe-refresh
 * listener and the drawer listener for the right-hand filter drawer.
 */
public class PhotosFeedActivity extends BaseUserActivity
        implements PopupMenu.OnMenuItemClickListener, ActivityCompat.OnRequestPermissionsResultCallback,
        DrawerLayout.DrawerListener, SwipeRefreshLayout.OnRefreshListener,
        AssetViewerFragment.AssetViewerHost  {

    /**
     * Bound to scrollbarLayout in onCreate; the scroll listener drives it with scrollToOffset, and
     * loadAllAssets reports back to it or cancels its drag.
     */
    ScrollbarController scrollbarController;
    UploadBarView uploadBar;
    SwipeRefreshLayout swipeLayout;
    View changeImageButton;
    RelativeLayout topContainer;
    RecyclerView recyclerView;

    DrawerLayout drawerLayout;
    StaggeredGridLayoutManager layoutManager;
    FeedAdapter adapter;

    /**
     * Copied from VeriApplication.thumbnailSize in onCreate; it is the width of every tile and the
     * base for tile heights and image request sizes.
     */
    public int thumbnailSize;
    /**
     * Row pitch in pixels: onCreate sets it to thumbnailSize plus the 2-pixel divider drawn at the
     * bottom of each tile, and the scrubber and scroll-offset arithmetic divide by it.
     */
    public int thumbnailSpacing;

    final String logTag = "PhotosFeedActivity";
    private final String assetViewerKey = "key_asset_viewer_fragment";
    private final String likesFragmentKey = "key_asset_likes_fragment";
    PhotoPicker cameraHelper;
    PhotosFeedViewModel viewModel;
    protected Event event;
    Uri imageUri;
    /**
     * Ordered list of the loaded assets. Asset indexes used by the viewer are indexes into this
     * list; adapter positions are these indexes plus one for the header and one more when the
     * thank-you cell is shown.
     */
    public List<Asset> assets;
    /**
     * Stops a second page request while one is in flight. The refresh and scroll paths set it
     * before a request, and onImagesLoaded, onFeedLoadFailed or an unchanged first page clear it.
     */
    boolean loading = false;
    /**
     * Set when a page comes back shorter than pageSize or when loadAllAssets has fetched
     * everything; loadFeed clears it. While it is true the scroll listener requests no further
     * pages.
     */
    boolean reachedEnd = false;
    /**
     * Hash delivered in the first extra of a first-page response; when the next first page carries
     * the same hash, the list is left as it is.
     */
    String lastFeedHash;
    /**
     * Estimated scrollable height in pixels, computed once in onCreate; onScrubbed turns a
     * scrubber fraction into pixels with it, and the scroll listener passes it to the scrollbar.
     */
    int feedHeight;
    /**
     * Time of the last onRefresh call, in milliseconds; pushReceiver refreshes only when more than
     * 5000 ms have passed since it, or when it is still 0.
     */
    private long lastRefreshTime;

    // swipe layout indeterminate progress bar at top
    ProgressBar progressBar;
    /**
     * Inflated once in the FeedAdapter constructor and handed to every HeaderViewHolder, so the
     * header fields below always point into this one view.
     */
    View headerView;
    ImageView headerImage;
    TextView titleView;
    TextView statusView;
    View editEventButton;
    RelativeLayout scrollbarLayout;
    ImageView shareIcon;
    TextView sharingLabel;
    /**
     * Pixel height of the header from the header_height dimension; the scroll-offset and scrubber
     * math treat everything above the first tile row as this tall.
     */
    float headerHeight;
    /**
     * Bottom edge of the bottom bar at rest, measured on the first fling; 0 means it has not been
     * measured yet.
     */
    float bottomBarThreshold;
    /**
     * Signed pixel offset of the feed's top relative to the screen, written by
     * updateScrollbarPosition; its absolute value is what the scroll listener feeds to the
     * scrollbar.
     */
    int scrollOffset;
    View navBarLayout;
    /**
     * createGifViewHolder appends each GIF holder it builds to this list.
     */
    List<GifViewHolder> gifHolders = new ArrayList<>();
    /**
     * Event's time zone, set in onCreate and again for upcoming events; used for every date and
     * time string on the screen.
     */
    public TimeZone timeZone;
    int drawablePadding = 5;
    float screenWidth;
    PhotoUploadDatabase uploader;
    int defaultSystemUiVisibility;
    /**
     * Page size for every feed request. A page shorter than this marks the end, and onImagesLoaded
     * rebuilds the whole adapter while the list holds no more than this many assets.
     */
    int pageSize = 24;
    /**
     * True when the latest changed first page had no assets; rebuildItems shows feedSpinner only
     * in that case and only while the network is reported disconnected.
     */
    boolean emptyResponse = false;

    // main asset viewer fragment
    AssetViewerFragment assetViewer;
    FragmentManager fragmentManager;

    // filtered by people fragment
    FilterFragment filterFragment;

    // asset viewer is in the process of closing, avoid duplicate callbacks
    boolean closingViewer = false;

    // cache thumbnail bitmaps in here and hand them over to image viewer
    public LruCache<Long, Drawable> thumbnailCache;

    /**
     * Measured together with bottomBarThreshold on the first fling; a downward fling slides the
     * bottom bar down by this many pixels.
     */
    float navBarHeight;
    View bottomBar;
    /**
     * Set in onStart from AppUtils.shouldSortAscending. It picks "asc" or "desc" for page
     * requests, and the scrollbar is shown and positioned only while it is true.
     */
    boolean sortAscending = false;
    View filterBar;
    View uploadButton;
    View moreNavButton;
    ProgressBar feedSpinner;
    View noInternetBar;
    View wifiOnlyBar;

    Picasso picasso;

    View manualUploadDialog;
    View uploadPhotoNavButton;
    /**
     * When true, rebuildItems inserts the thank-you cell at position 1. The click listener,
     * scrollToAssetAndOpen, onItemFocused and the feedHeight estimate each add one to their
     * position offsets for it.
     */
    boolean showThankYou = false;
    /**
     * Open count for this event, copied from the saved review state in onStart after incrementing
     * it.
     */
    int visitCount;

    /**
     * Screen size from AppUtils.getScreenSize; its height feeds the feedHeight estimate and the
     * scrollbar height.
     */
    AspectRatio screen;

    /**
     * Five-thread pool created in onCreate before the adapter; every GifLoader runs on it, and
     * onDestroy shuts it down.
     */
    ExecutorService executor;
    private BroadcastReceiver connectivityReceiver;
    private BroadcastReceiver refreshReceiver;

    /**
     * Lets PhotosFeedViewModel receive constructor arguments; it reads the event field, so the
     * event must be parsed before ViewModelProviders.of runs, as onCreate does.
     */
    class ViewModelFactory implements ViewModelProvider.Factory {

        @Override
        public <T extends ViewModel> T create(Class<T> modelClass) {
            // Only PhotosFeedViewModel or a supertype of it can be built; any other class goes to
            // the exception below.
            if (modelClass.isAssignableFrom(PhotosFeedViewModel.class)) {
                return (T) new PhotosFeedViewModel(getComponents(),
                        PhotoUploadDatabase.getInstance(PhotosFeedActivity.this),
                        new PlatformUtilsImpl(PhotosFeedActivity.this),
                        event);
            }
            throw new IllegalArgumentException("Unassignable class");
        }
    }

    /**
     * Flattens the header, the optional thank-you cell and the assets into one FeedEntry list, and
     * the entry's viewType selects the holder and the bind path.
     */
    private class FeedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * One listener instance is shared by every photo and GIF tile; it finds the tile's asset
         * from the adapter position at click time.
         */
        ItemClickListener clickListener = new ItemClickListener();
        /**
         * Reused single entries: rebuildItems always puts headerItem at position 0 and puts
         * rateItem at position 1 only when the thank-you cell is shown.
         */
        FeedEntry headerItem;
        FeedEntry rateItem;
        List<FeedEntry> items = new ArrayList<>();

        /**
         * Must be built after recyclerView is assigned, because the header is inflated against it.
         * The constructor also records the display width in screenWidth.
         */
        public FeedAdapter() {
            headerItem = new FeedEntry();
            headerItem.viewType = 1;

            rateItem = new FeedEntry();
            rateItem.viewType = 2;

            // Inflated against the list so it carries the grid's layout params from its first bind,
            // where it is made full-span.
            headerView = getLayoutInflater().inflate(R.layout.photos_feed_header, recyclerView, false);
            headerView.setVisibility(View.INVISIBLE);

            // The header view is inflated once and shared. It stays invisible until a layout gives
            // it more width than one tile. The listener then removes itself, and notifyDataSetChanged is
            // posted to run after the current layout pass.
            headerView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                           int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    // Right is measured from the parent's left edge. While it is no more than one
                    // tile wide, the header is still laid out in a single column, so it stays
                    // invisible and the listener stays attached.
                    if (right > thumbnailSize) {
                        headerView.removeOnLayoutChangeListener(this);
                        headerView.setVisibility(View.VISIBLE);
                        headerView.post(new Runnable() {
                            @Override
                            public void run() {
                                // Rebinding everything lets the header bind run again now that
                                // headerImage is wider than a tile, which is the condition for
                                // loading the header picture.
                                adapter.notifyDataSetChanged();
                            }
                        });
                    }
                }
            });

            // The default display's width in pixels, stored in the activity's screenWidth field.
            Display display = getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            screenWidth = size.x;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public int getItemViewType(int position) {
            // The type comes straight from the entry, so it is whatever appendAssets or
            // rebuildItems assigned from the asset's type.
            FeedEntry entry = items.get(position);
            return entry.viewType;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            // The view type is a FeedEntry.viewType value: 0 photo, 1 header, 2 thank-you cell, 3
            // GIF. Any other value returns null.
            if (viewType == 0) {
                return createPhotoViewHolder();
            } else if (viewType == 1) {
                return new HeaderViewHolder(headerView);
            } else if (viewType == 2) {
                return createThankYouViewHolder();
            } else if (viewType == 3) {
                return createGifViewHolder();
            }
            return null;
        }

        /**
         * Keeps assets and items in step when the viewer deletes an asset. Each list loses at most
         * its first match by id.
         */
        public void removeAsset(long assetId) {

            Asset toRemove = null;
            for (Asset asset : assets) {
                if (assetId == asset.id) {
                    toRemove = asset;
                    break;
                }
            }

            // When no asset matches, toRemove is null and remove(null) only drops a null element
            // if the list holds one.
            assets.remove(toRemove);

            int indexToRemove = -1;
            for (int i = 0; i < items.size(); i++) {
                FeedEntry entry = items.get(i);
                if (entry.payload instanceof Asset && ((Asset) entry.payload).id == assetId) {
                    indexToRemove = i;
                    break;
                }
            }

            // The item list is changed only when an entry carries the id, and just that position
            // is announced so the rest of the grid is not rebound.
            if (indexToRemove >= 0) {
                items.remove(indexToRemove);
                notifyItemRemoved(indexToRemove);
            }
        }

        /**
         * Captures the shared header's image view and change-image button into activity fields
         * each time a header holder is built.
         */
        private class HeaderViewHolder extends RecyclerView.ViewHolder {

            public HeaderViewHolder(View itemView) {
                super(itemView);
                headerImage = (ImageView) itemView.findViewById(R.id.bg_image_view);
                changeImageButton = itemView.findViewById(R.id.change_event_image_button);
                // Only managers see the change-image button; the picked photo is uploaded from
                // onResume once cameraHelper reports a selection.
                changeImageButton.setVisibility(event.isManager() ? View.VISIBLE : View.GONE);
                changeImageButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        cameraHelper.pickPhoto();
                    }
                });
            }
        }

        @Override
        public void onViewRecycled(RecyclerView.ViewHolder holder) {
            super.onViewRecycled(holder);

            // Cancelling the pending Picasso load stops a request for the old asset from landing
            // in a tile that is being reused for another one.
            if (holder instanceof PhotoViewHolder) {
                PhotoViewHolder photoHolder = (PhotoViewHolder) holder;
                Picasso.with(photoHolder.imageView.getContext())
                        .cancelRequest(photoHolder.imageView);
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            int viewType = getItemViewType(position);

            // Photo tiles take their height from the asset's aspect ratio, height over width. A
            // 1000×800 picture gives 0.8, so a 360-pixel tile is 288 tall; a 600×1000 portrait
            // gives 1.67, capped at 1.3, so the tile is 468 tall.
            if (viewType == 0) {
                holder.itemView.setOnClickListener(clickListener);
                Asset asset = (Asset) items.get(position).payload;

                PhotoViewHolder pvh = (PhotoViewHolder) holder;

                pvh.assetId = asset.id;
                pvh.captionView.setText(firstToken(asset.userName));

                // Float division never throws: a zero width yields infinity, which takes the
                // capped branch, or NaN when both sides are zero, which fails the comparison and
                // takes the wide-image branch.
                float aspect = (float) asset.height / (float) asset.width;

                // Ratios above 0.5 use the proportional height with a cached or direct load;
                // flatter images fall to the fixed half-height path below.
                if (aspect > .5f) {
                    float ratio = aspect > 1.3 ? 1.3f : aspect;
                    int projectedHeight = (int) ((float) thumbnailSize * ratio);
                    AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(
                            thumbnailSize, projectedHeight);
                    pvh.container.setLayoutParams(layoutParams);

                    // A cached drawable is shown without any network request; the cache is filled
                    // by earlier successful loads and by GIF first frames.
                    Drawable bitmapDrawable = thumbnailCache.get(asset.id);

                    if (bitmapDrawable != null) {
                        pvh.imageView.setImageDrawable(bitmapDrawable);
                    } else {
                        String url = AppUtils.getImageUrl(asset.id, asset.mediaKey,
                                thumbnailSize, projectedHeight);

                        // On the onSuccess callback, the drawable now in the view is cached under
                        // asset.id. The click handler and the zoom-out animation read it back from
                        // thumbnailCache.
                        picasso.load(url).into(pvh.imageView, new com.squareup.picasso.Callback() {
                            @Override public void onSuccess() {
                                thumbnailCache.put(asset.id, pvh.imageView.getDrawable());
                            }
                            @Override public void onError() { }
                        });
                    }

                } else {

                    // Wide images get a fixed tile of half the tile width, for example 180 pixels
                    // for a 360-pixel tile, and Picasso crops them to fill it.
                    int projectedHeight = (int) ((float) thumbnailSize * .5f);
                    AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(
                            thumbnailSize, projectedHeight);
                    pvh.container.setLayoutParams(layoutParams);

                    String url = AppUtils.getImageUrl(asset.id, asset.mediaKey,
                            thumbnailSize, projectedHeight);

                    // The tile is cleared at once and the load waits 500 ms, so fast scrolling
                    // does not start a request for every wide image it passes.
                    pvh.imageView.setImageDrawable(null);
                    final ImageView imageView = pvh.imageView;
                    imageView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // During the delay the holder may be rebound to another asset;
                            // comparing its current assetId with the captured one skips the load
                            // in that case.
                            if (pvh.assetId == asset.id) {
                                picasso.load(url).fit().centerCrop().into(imageView);
                            }
                        }
                    }, 500);
                }

            } else if (viewType == 1) {

                // Making the header span all three columns is what lets it grow past one tile
                // width and trigger its layout listener.
                StaggeredGridLayoutManager.LayoutParams params =
                        (StaggeredGridLayoutManager.LayoutParams) ((HeaderViewHolder)holder)
                                .itemView.getLayoutParams();
                if (params != null) {
                    params.setFullSpan(true);
                }

                // The header picture is loaded only after the header is laid out wider than a
                // tile, so fit() measures the full-width view instead of a one-column one.
                if (headerImage.getWidth() > thumbnailSize) {

                    // A header picture whose path ends in "cropped" is invalidated in picasso before
                    // it is loaded again.
                    if (imageUri != null &&
                            String.valueOf(imageUri.getPath()).endsWith("cropped")) {
                        picasso.invalidate(imageUri);
                    }

                    picasso.load(imageUri)
                            .placeholder(R.drawable.event_default_image)
                            .fit()
                            .centerCrop()
                            .into(headerImage);
                }
            } else if (viewType == 2) {
                holder.itemView.setOnClickListener(clickListener);
                ThankYouViewHolder thankHolder = (ThankYouViewHolder) holder;
                Asset asset = (Asset)items.get(position).payload;
                thankHolder.assetId = asset.id;

                String url = AppUtils.getImageUrl(asset.id, asset.mediaKey, thumbnailSize, thumbnailSize);
                picasso.load(url).fit().centerCrop().into(thankHolder.imageView);
                // Managers see "CONGRATS!" and everyone else "THANK YOU!"; the picture is the
                // asset rebuildItems attached to the cell.
                thankHolder.titleView.setText(event.isManager() ? "CONGRATS!" : "THANK YOU!");

                // Replaces the shared listener for this cell. A tap clears showThankYou, saves the
                // review state with rateShown set, opens the review dialog, and rebuildItems then
                // drops the cell and shifts the assets back by one.
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showThankYou = false;
                        AssetCacheEntry assetCEntry = userRepo.getEventReviewState(PhotosFeedActivity.this, event.id);

                        // set rate shown & save prefs
                        assetCEntry.rateShown = true;
                        userRepo.saveEventReviewState(PhotosFeedActivity.this, assetCEntry);

                        FragmentManager manager = getSupportFragmentManager();
                        ReviewPopupDialog.newInstance(
                                event,
                                getWindow().getDecorView().getSystemUiVisibility(),
                                userRepo.getAccount().id).show(manager, "rate_app_fragment");
                        adapter.rebuildItems();
                    }
                });

            } else if (viewType == 3) {

                holder.itemView.setOnClickListener(clickListener);

                Asset asset = (Asset) items.get(position).payload;

                final GifViewHolder gifHolder = (GifViewHolder) holder;

                // The drawable is cleared only when the holder now shows a different asset, so
                // rebinding the same GIF does not blank it while it reloads.
                if (gifHolder.assetId != asset.id) {
                    gifHolder.gifView.setImageDrawable(null);
                }

                gifHolder.assetId = asset.id;
                gifHolder.captionView.setText(firstToken(asset.userName));

                gifHolder.progressBar.setVisibility(View.VISIBLE);
                // Each holder's own loader fetches the GIF on the shared executor; the first
                // callback receives the drawable, the second handles failure by clearing the view
                // and hiding the spinner.
                gifHolder.gifLoader.loadGif(PhotosFeedActivity.this, asset.id,
                        thumbnailSize, asset.mediaKey, new ResultCallback() {
                            @Override
                            public void onResult(Object... results) {
                                GifDrawable gifDrawable =
                                        (GifDrawable) results[0];
                                gifHolder.gifView.setImageDrawable(gifDrawable);

                                // The first decoded frame is cached as a plain bitmap only if
                                // nothing is cached for this asset, giving the click handler and
                                // the viewer's zoom-out a still image to animate.
                                if (thumbnailCache.get(asset.id) == null && gifDrawable != null) {
                                    Bitmap firstFrame = gifDrawable.getCurrentFrame();
                                    if (firstFrame != null) {
                                        BitmapDrawable bitmapDrawable =
                                                new BitmapDrawable(getResources(), firstFrame);
                                        thumbnailCache.put(asset.id, bitmapDrawable);
                                    }
                                }

                                gifHolder.progressBar.setVisibility(View.GONE);
                            }
                        }, new ResultCallback() {
                            @Override
                            public void onResult(Object... results) {
                                gifHolder.gifView.setImageDrawable(null);
                                gifHolder.progressBar.setVisibility(View.GONE);
                            }
                        });
            }
        }

        public void appendAssets(List<Asset> newAssets) {
            // New entries start at the old item count. With the header and 24 assets present, 24
            // more occupy positions 25 through 48, and that start and count go to
            // notifyItemRangeInserted.
            int adapterOffset = items.size();
            int newSize = newAssets.size();

            for (Asset asset : newAssets) {
                FeedEntry entry = new FeedEntry();

                // Asset type 1 becomes a photo tile (view type 0) and type 2 a GIF tile (view type 3).
                // These view types are what the holder-creation switch reads.
                if (asset.type == 1) {
                    entry.viewType = 0;
                } else if (asset.type == 2) {
                    entry.viewType = 3;
                }

                entry.payload = asset;
                items.add(entry);
            }

            // Any page arriving means the feed is no longer empty, so the centre spinner is
            // hidden.
            feedSpinner.setVisibility(View.GONE);
            notifyItemRangeInserted(adapterOffset, newSize);
        }

        /**
         * Rebuilds the whole entry list from assets and rebinds everything; it also refreshes the
         * scrollbar position and the empty-feed tips, so it must run after setContentView.
         */
        void rebuildItems() {

            items.clear();

            items.add(headerItem);

            Asset firstAsset = null;

            // Walks from the end and stops at the first type-1 asset found, so the cell shows the
            // last photo in the list; for types 1, 2, 1, 2 it picks the third asset. With no
            // photos it stays null and no cell is added.
            for (int i = assets.size() - 1; i >= 0; i--) {
                Asset asset = assets.get(i);
                if (asset.type == 1) {
                    firstAsset = assets.get(i);
                }

                if (firstAsset != null) {
                    break;
                }
            }

            for (Asset asset : assets) {
                FeedEntry entry = new FeedEntry();

                if (asset.type == 1) {
                    entry.viewType = 0;
                } else if (asset.type == 2) {
                    entry.viewType = 3;
                }

                entry.payload = asset;
                items.add(entry);
            }

            // The cell goes in at index 1, after the header, which pushes every asset down one
            // position.
            if (showThankYou && firstAsset != null) {
                rateItem.payload = firstAsset;
                items.add(1, rateItem);
            }

            feedSpinner.setVisibility(View.GONE);

            // getValue() is checked for null before it is unboxed to boolean, which would otherwise
            // throw. The spinner is shown again only when the first page came back empty and the
            // network is not connected.
            if (viewModel.getNetworkConnected().getValue() != null) {
                if (!viewModel.getNetworkConnected().getValue() && emptyResponse) {
                    feedSpinner.setVisibility(View.VISIBLE);
                    feedSpinner.bringToFront();
                }
            }

            // Runs before notifyDataSetChanged, so both read the views as they are laid out before
            // the rebuilt list is drawn.
            updateScrollbarPosition();
            updateTipsLayout();

            notifyDataSetChanged();
        }
    }

    /**
     * Turns a tapped tile into an index into assets and opens the viewer from that tile's picture.
     */
    private class ItemClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {

            // Position 0 is the header and, with the thank-you cell, position 1 is that cell, so
            // only positions past these open the viewer. Without the cell, position 1 maps to
            // asset 0; with it, position 2 maps to asset 0. A view with no position returns -1 and
            // is ignored.
            int adapterOffset = showThankYou ? 1 : 0;

            int childPosition = recyclerView.getChildAdapterPosition(view);
            if (childPosition > adapterOffset) {

                int topContainerOffset = showThankYou ? 2 : 1;
                int index = childPosition - topContainerOffset;
                Drawable gifDrawableFrame = null;
                ImageView imageViewHost = null;
                RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(view);

                // Photo tiles hand over the drawable they are showing; GIF tiles hand over the
                // cached first frame, which is null until the GIF has decoded once. Any other
                // holder opens nothing.
                if (holder instanceof PhotoViewHolder) {
                    PhotoViewHolder pvh = (PhotoViewHolder) holder;
                    ImageView viewThumbnail = pvh.imageView;
                    gifDrawableFrame = viewThumbnail.getDrawable();
                    imageViewHost = viewThumbnail;
                } else if (holder instanceof GifViewHolder) {

                    GifViewHolder gifHolder = (GifViewHolder) holder;
                    // Looked up by the holder's current asset id, which onBindViewHolder keeps up
                    // to date.
                    Drawable bitmapDrawable = thumbnailCache.get(gifHolder.assetId);

                    gifDrawableFrame = bitmapDrawable;
                    imageViewHost = gifHolder.gifView;

                    Log.i("PhotosFeedActivity", "gifDrawableFrame: " + gifDrawableFrame);
                } else {
                    return;
                }

                openAssetViewer(index, imageViewHost, gifDrawableFrame);
            }
        }
    }

    /**
     * Views are filled in by createPhotoViewHolder; assetId is rewritten on each bind and checked
     * by the delayed wide-image load.
     */
    private class PhotoViewHolder extends RecyclerView.ViewHolder {

        RelativeLayout container;
        ImageView imageView;
        TextView captionView;
        long assetId;

        public PhotoViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Each holder owns its GifLoader, built on the shared executor, so the executor must exist
     * before the first GIF holder is created.
     */
    private class GifViewHolder extends RecyclerView.ViewHolder {

        GifImageView gifView;
        TextView captionView;
        long assetId;
        ProgressBar progressBar;
        /**
         * Field initialisers run when the holder is constructed, so this reads executor at that
         * moment.
         */
        GifLoader gifLoader = new GifLoader(executor);

        public GifViewHolder(View itemView) {
            super(itemView);
        }
    }

    private class PlaceholderViewHolder extends RecyclerView.ViewHolder {

        long assetId;

        protected PlaceholderViewHolder() {
            super(null);
        }
    }

    /**
     * Views come from the review_feed_cell layout; assetId records which asset the cell is
     * showing.
     */
    private class ThankYouViewHolder extends RecyclerView.ViewHolder {

        RelativeLayout container;
        ImageView imageView;
        TextView titleView;
        TextView subtitleView;
        long assetId;

        public ThankYouViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Builds a square GIF tile in code: the GIF fills the tile, the uploader's first name sits at
     * the bottom right, a spinner is centred until the load finishes, and a 2-pixel white line
     * marks the bottom edge.
     */
    private GifViewHolder createGifViewHolder() {
        RelativeLayout container = new RelativeLayout(this);
        container.setLayoutParams(new AbsListView.LayoutParams(thumbnailSize, thumbnailSize));
        GifImageView gifImageView = new GifImageView(this);
        gifImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        gifImageView.setLayoutParams(new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        container.addView(gifImageView);

        TextView captionView = new TextView(this);
        captionView.setLayoutParams(new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        captionView.setAllCaps(true);
        captionView.setTextColor(Color.WHITE);
        captionView.setTextSize(9f);
        captionView.setShadowLayer(2f, 2f, 2f,
                getResources().getColor(R.color.material_blue_grey_800));
        captionView.setCompoundDrawablePadding(drawablePadding);

        ProgressBar progressBar = new ProgressBar(this);
        progressBar.setLayoutParams(new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        progressBar.setIndeterminate(true);

        // getLayoutParams returns the RelativeLayout params set just above, so the cast holds and
        // the centring rules apply to the spinner.
        RelativeLayout.LayoutParams indicatorParams =
                (RelativeLayout.LayoutParams)progressBar.getLayoutParams();
        indicatorParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        indicatorParams.addRule(RelativeLayout.CENTER_VERTICAL);

        RelativeLayout.LayoutParams params =
                (RelativeLayout.LayoutParams)captionView.getLayoutParams();
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.rightMargin = 10;
        params.bottomMargin = 5;

        container.addView(captionView);
        container.addView(progressBar);

        GifViewHolder holder = new GifViewHolder(container);
        gifHolders.add(holder);
        holder.gifView = gifImageView;
        holder.captionView = captionView;
        holder.progressBar = progressBar;

        View divider = new View(this);
        // The divider is one tile wide and 2 pixels tall, the same 2 pixels added to thumbnailSize
        // in thumbnailSpacing and in the feedHeight estimate.
        params = new RelativeLayout.LayoutParams(thumbnailSize, 2);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        divider.setBackgroundColor(getResources().getColor(android.R.color.white));
        divider.setLayoutParams(params);
        container.addView(divider);

        return holder;
    }

    /**
     * The thank-you cell is a fixed square from the review_feed_cell layout with the same bottom
     * divider as the asset tiles.
     */
    private ThankYouViewHolder createThankYouViewHolder() {

        RelativeLayout container = (RelativeLayout) getLayoutInflater().inflate(R.layout.review_feed_cell, null);

        container.setLayoutParams(new AbsListView.LayoutParams(thumbnailSize, thumbnailSize));
        ImageView imageView = (ImageView)container.findViewById(R.id.image_view);

        TextView titleView = (TextView) container.findViewById(R.id.text_view);
        TextView subtitleView = (TextView) container.findViewById(R.id.text2_view);

        ThankYouViewHolder holder = new ThankYouViewHolder(container);
        holder.imageView = imageView;
        holder.titleView = titleView;
        holder.subtitleView = subtitleView;
        holder.container = container;

        View divider = new View(this);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(thumbnailSize, 2);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        divider.setBackgroundColor(getResources().getColor(android.R.color.white));
        divider.setLayoutParams(params);
        container.addView(divider);

        return holder;
    }

    /**
     * Starts as a square; onBindViewHolder replaces the container's params with the aspect-based
     * height every time it binds.
     */
    private PhotoViewHolder createPhotoViewHolder() {
        RelativeLayout container = new RelativeLayout(this);
        // AbsListView params are what onBindViewHolder also sets, so binding swaps params of the
        // same kind.
        container.setLayoutParams(new AbsListView.LayoutParams(thumbnailSize, thumbnailSize));
        ImageView imageView = new ImageView(this);
        TextView captionView = new TextView(this);

        imageView.setLayoutParams(new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

        captionView.setLayoutParams(new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        captionView.setAllCaps(true);
        captionView.setTextColor(Color.WHITE);
        captionView.setTextSize(9f);
        captionView.setShadowLayer(2f, 2f, 2f, getResources().getColor(R.color.material_blue_grey_800));
        captionView.setCompoundDrawablePadding(drawablePadding);

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)captionView.getLayoutParams();
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.rightMargin = 10;
        params.bottomMargin = 5;

        container.addView(imageView);
        container.addView(captionView);

        View divider = new View(this);
        params = new RelativeLayout.LayoutParams(thumbnailSize, 2);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        divider.setBackgroundColor(getResources().getColor(android.R.color.white));
        divider.setLayoutParams(params);
        container.addView(divider);

        PhotoViewHolder holder = new PhotoViewHolder(container);
        holder.imageView = imageView;
        holder.captionView = captionView;
        holder.container = container;

        return holder;
    }

    /**
     * Opens the viewer at an assets index, animating from the tapped tile's on-screen rectangle.
     */
    private void openAssetViewer(int index, final ImageView imageView, final Drawable gifDrawableFrame) {
        // Cleared so that the next onViewerClosed is handled.
        closingViewer = false;
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.show(assetViewer);

        // The show is committed and run at once so the fragment is visible before
        // openFromTransition; when the activity is finishing or destroyed the transaction is
        // dropped instead.
        if (!isFinishing()  && !isDestroyed()) {
            transaction.commit();
            getSupportFragmentManager().executePendingTransactions();
        }

        Rect rect = new Rect();
        Point point = new Point();

        // The drawer layout's visible rectangle and global offset are passed on as the frame the
        // viewer animates within; startBounds stays empty when no image view is given.
        findViewById(R.id.drawer_layout).getGlobalVisibleRect(rect, point);

        Rect startBounds = new Rect();
        if (imageView != null) {
            imageView.getGlobalVisibleRect(startBounds);
        }

        // An index past the end is logged and replaced by 0, so the viewer always opens on a real
        // asset when the list is not empty.
        if (index >= assets.size()) {
            VeriLog.logError(logTag, "tried to open asset viewer with position greater than asset list");
            index = 0;
        }

        assetViewer.openFromTransition(assets, index, thumbnailCache, startBounds,
                gifDrawableFrame, rect, point);

        // Rotation is allowed only while the viewer is open; onViewerClosed locks portrait again.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_USER);
    }

    /**
     * Fetches every asset of the event in one request and replaces assets with the result, so
     * paging ends; on failure it shows a toast and cancels the scrollbar drag.
     */
    public void loadAllAssets() {

        progressBar.setVisibility(View.VISIBLE);

        components.getDataRepo().getAllAssets(event.id, new Callback<AssetListResponse>() {
            @Override
            public void onSuccess(AssetListResponse response, Object... extras) {
                // The list is replaced, not appended to, and rebuildItems redraws the grid from
                // it.
                PhotosFeedActivity.this.assets = response.assets;

                Log.i(logTag, "loaded all assets, count: " + PhotosFeedActivity.this.assets.size());

                reachedEnd = true;
                adapter.rebuildItems();
                progressBar.setVisibility(View.GONE);
                scrollbarController.reportScrollPosition();
            }

            @Override
            public void onError(String errorMessage) {
                Toast.makeText(PhotosFeedActivity.this,
                        getString(R.string.general_api_err), Toast.LENGTH_LONG).show();

                progressBar.setVisibility(View.GONE);
                scrollbarController.cancelDrag();
            }
        });
    }

    /**
     * Returns the text before the first run of whitespace, for example "Ana Ruiz" gives "Ana";
     * text starting with whitespace gives an empty first token, and null throws.
     */
    public String firstToken(String string) {
        String[] bits = string.split("\\s+");
        return bits[0];
    }

    /**
     * Starts the picker with request code 100, which onActivityResult answers by scrolling the
     * feed back to the top when the picker returns RESULT_OK.
     */
    private void openImagePicker(boolean applyFilter, boolean selectAll, long start, long end, String source) {

        Intent intent = new Intent(this, ImagePickerActivity.class);
        intent.putExtra("key_start_time", start);
        intent.putExtra("key_end_time", end);
        intent.putExtra("key_apply_filter", applyFilter);
        intent.putExtra("key_select_all", selectAll);
        intent.putExtra("key_event_name", event.name);
        intent.putExtra("key_event_id", event.id);
        intent.putExtra("key_source", source);

        startActivityForResult(intent, 100);
    }

    /**
     * Maps a scrubber fraction to the timestamp of the asset at that share of the list, clamping
     * the fraction to 0–1 first; an empty list gives 0.
     */
    public long timestampAtFraction(float fraction) {

        if (!assets.isEmpty()) {

            if (fraction > 1f) {
                fraction = 1f;
            } else if (fraction < 0f) {
                fraction = 0f;
            }

            // The index is truncated: with 101 assets and a fraction of 0.5 it is 50, and a
            // fraction of 1 gives the last asset.
            float fIndex = (float) (assets.size() - 1) * fraction;
            int index = (int) (fIndex);
            return assets.get(index).timestamp;
        }

        return 0;
    }

    /**
     * Converts a scrubber fraction into an adapter position plus a pixel offset and scrolls there,
     * then realigns the scrollbar.
     */
    public void onScrubbed(float fraction) {

        int totalPixels = (int) (fraction * feedHeight);
        int targetIndex;
        int verticalOffset;

        if ((float)totalPixels <= headerHeight) {
            targetIndex = 0;
            verticalOffset = totalPixels;
        } else {
            // Pixels past the header are split into whole rows and a remainder. With a 600-pixel
            // header, 362-pixel spacing and 1500 pixels, 900 remain: 900 / 362 + 1 = 3 rows,
            // position 9, and an offset of 900 % 362 = 176 scrolled past.
            int adjustedPixels = (int) ((float) totalPixels - headerHeight);
            int rowCount = adjustedPixels / thumbnailSpacing + 1;
            targetIndex =  rowCount * 3;
            verticalOffset = adjustedPixels % thumbnailSpacing;
        }

        layoutManager.scrollToPositionWithOffset(targetIndex, -verticalOffset);
        updateScrollbarPosition();
    }

    // refresh requested by the swipe layout
    @Override
    public void onRefresh() {

        // The time is recorded before the loading check, so pushReceiver's five-second throttle
        // counts every refresh attempt, including ignored ones.
        lastRefreshTime = System.currentTimeMillis();
        VeriLog.logInfo(logTag, "onRefresh");

        // A refresh while a page is loading does nothing; offline, the indicators are cleared and
        // no request is made.
        if (!loading) {
            if (AppUtils.isNetworkConnected(this)) {
                VeriLog.logInfo(logTag, "refreshing called, loading images");
                loading = true;
                swipeLayout.setRefreshing(true);
                progressBar.setVisibility(View.VISIBLE);
                loadFeed();
            } else {
                loading = false;
                progressBar.setVisibility(View.INVISIBLE);
                swipeLayout.setRefreshing(false);
            }
        }
    }

    /**
     * Appends a page's assets and updates the grid, then clears loading and the refresh
     * indicators.
     */
    public void onImagesLoaded(AssetsResponse response) {

        VeriLog.logInfo(logTag, "onImagesLoaded: total images: " + response.assets.size());

        // A page with fewer than 24 assets means nothing older is left to fetch.
        if (response.assets.size() < pageSize) {
            VeriLog.logInfo(logTag, "reached end of feed");
            reachedEnd = true;
        }

        for (Asset asset : response.assets) {
            assets.add(asset);
        }

        // The first page always rebuilds: 24 assets give 24, which is not above pageSize. A second
        // full page brings the total to 48, so only the 24 new entries are inserted. loadFeed
        // clears assets first, so a refresh always rebuilds.
        if (assets.size() <= pageSize) {
            // clear items
            adapter.rebuildItems();
        } else {
            adapter.appendAssets(response.assets);
        }

        loading = false;
        swipeLayout.setRefreshing(false);
        progressBar.setVisibility(View.INVISIBLE);

        Log.i(logTag, "asset list size: " + assets.size());

        assets.isEmpty();
    }

    private void logLoadNewPage() {
        int[] lastVisibleItem =
                layoutManager.findLastVisibleItemPositions(null);
        Analytics.trackWithInfo(new AnalyticsEvent.Builder()
                .setEventName("Event Interaction")
                .addProperty("action", "load new page")
                .addProperty("actionSource", "event view")
                .addProperty("deepestPhotoSeen", Integer.valueOf(lastVisibleItem[0]))
                .build(), event);
    }

    public void onFeedLoadFailed() {

        loading = false;
        swipeLayout.setRefreshing(false);
        progressBar.setVisibility(View.INVISIBLE);

        Toast.makeText(PhotosFeedActivity.this,
                getString(R.string.general_api_err), Toast.LENGTH_LONG).show();
    }

    /**
     * Requests the page after the last loaded asset, keeping the current sort order and guest
     * filter; with no assets loaded no request is made.
     */
    public void loadOlderImages() {

        VeriLog.logInfo(logTag, "load older images");
        if (!assets.isEmpty()) {
            Log.i(logTag, "asset list not empty");
            String sortOrder = sortAscending ? "asc" : "desc";
            String filter = viewModel.getSelectedIdsText().getValue();
            if (filter == null) {
                filter = "";
            }

            // The cursor is the id of the last asset in the list, so each page continues where the
            // previous one ended.
            components.getDataRepo().getFeedPage(event.id, assets.get(assets.size() - 1).id,
                    pageSize, sortOrder, filter, new Callback<AssetsResponse>() {
                @Override
                public void onSuccess(AssetsResponse response, Object... extras) {
                    onImagesLoaded(response);

                    // When the viewer is open its list is refreshed too, so swiping past the last
                    // asset can reach the newly loaded ones.
                    if (!assetViewer.isHidden()) {
                        if (!response.assets.isEmpty()) {
                            assetViewer.updateAssetList(assets, thumbnailCache);
                        }
                    }

                    if (!response.assets.isEmpty()) {
                        logLoadNewPage();
                    }
                }

                @Override
                public void onError(String errorMessage) {
                    onFeedLoadFailed();
                }
            });
        }
    }

    public void logScrubberScroll() {
        Analytics.trackWithInfo(new AnalyticsEvent.Builder()
                .setEventName("Event Interaction")
                .addProperty("action", "scroll with scrubber")
                .addProperty("actionSource", "event view")
                .build(), event);
    }

    /**
     * After an earlier denial recorded by userRepo, the app's own permission dialog is shown;
     * otherwise the system prompt is raised. Both use request code 45006, which
     * onRequestPermissionsResult matches to the download callback.
     */
    private void requestWritePermission() {
        if (userRepo.isPermissionDenied(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            PermissionsDialog dialog = new PermissionsDialog();
            dialog.configure(Manifest.permission.WRITE_EXTERNAL_STORAGE, 45006,
                    "Allow PhotoParty to write to phone’s storage?",
                    "This lets PhotoParty download photos & videos onto your phone.",
                    "download asset");
            dialog.show(getSupportFragmentManager(), "perm_dialog");
        } else {
            Log.i(logTag, "requesting write permissions");
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 45006);
        }
    }

    /**
     * Reloads the first page (cursor 0) with the current sort and filter and clears reachedEnd so
     * paging can resume.
     */
    private void loadFeed() {

        VeriLog.logInfo(logTag, "loading new images");
        reachedEnd = false;

        String sortOrder = sortAscending ? "asc" : "desc";
        String filterWithString = viewModel.getSelectedIdsText().getValue();
        if (filterWithString == null) {
            filterWithString = "";
        }

        // The scrollbar is shown only without a guest filter, and setScrollbarVisible also
        // requires ascending order.
        boolean scrollbarVisible = filterWithString.isEmpty();
        setScrollbarVisible(scrollbarVisible);

        components.getDataRepo()
            .getFeedPage(event.id, 0, pageSize, sortOrder, filterWithString, new Callback<AssetsResponse>() {
            @Override
            public void onSuccess(AssetsResponse response, Object... extras) {

                // A response without extras counts as the empty hash; because lastFeedHash starts
                // as null, the first response is always treated as new.
                String incomingHash = "";

                if (extras != null && extras.length > 0) {
                    incomingHash = (String) extras[0];
                }

                // Only a changed hash clears and reloads the list; an identical one just stops the
                // loading indicators and keeps the scroll position.
                if (!incomingHash.equals(lastFeedHash)) {
                    Log.i(logTag, "new response");
                    lastFeedHash = incomingHash;
                    assets.clear();
                    emptyResponse = response.assets.isEmpty();
                    onImagesLoaded(response);
                } else {
                    Log.i(logTag, "no change in feed response");
                    loading = false;
                    swipeLayout.setRefreshing(false);
                    progressBar.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onError(String errorMessage) {
                onFeedLoadFailed();
            }
        });
    }

    /**
     * Both conditions are needed: onStart asks for a visible scrollbar, but a descending feed
     * still keeps it GONE.
     */
    private void setScrollbarVisible(boolean visible) {
        int value = visible && sortAscending ? View.VISIBLE : View.GONE;
        scrollbarLayout.setVisibility(value);
    }

    /**
     * Non-cancelable confirmation; only the positive button disables upload, and the negative
     * button passes through the same listener without effect.
     */
    private void confirmStopAutoSharing() {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                       viewModel.disableUpload();
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setTitle("Wait!");
        builder.setMessage("Are you sure you want to stop auto sharing?").setPositiveButton("Yes", dialogClickListener)
                .setNegativeButton("No", dialogClickListener).show();
    }

    private void hideManualUploadDialog(View v) {
        manualUploadDialog.setVisibility(View.GONE);
    }

    // drawer state changed
    @Override
    public void onDrawerStateChanged(int i) { }

    /**
     * The Boolean is unboxed, so a null value from the observed LiveData would throw.
     */
    private void setWifiBarVisible(Boolean visible) {
        wifiOnlyBar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void closeDrawerOnEvent(com.evlarix.veri.viewmodel.Event<?> feedStateEvent) {
        closeDrawer();
    }

    public void closeDrawer() {
        drawerLayout.closeDrawer(Gravity.RIGHT);
    }

    /**
     * Recomputes scrollOffset from the first visible item and, in ascending order, sizes and moves
     * the scrollbar panel to sit below the header.
     */
    private void updateScrollbarPosition() {

        float topOffset = headerHeight + headerView.getY();
        // Fraction of the header still on screen; with a 600-pixel header at y -150 it is 450 /
        // 600 = 0.75, and the panel's alpha becomes 0.25.
        float topOffsetPercent = topOffset < 0 ? 0 : topOffset / headerHeight;

        if (headerView == null) {
            return;
        }

        int firstVisibleItemIndex;

        // Only the first span's position is used; rows are three wide, so it identifies the top
        // row.
        int[] vPositions = layoutManager.findFirstVisibleItemPositions(new int[3]);
        firstVisibleItemIndex = vPositions[0];
        View completeVisibleItem = layoutManager.findViewByPosition(firstVisibleItemIndex);
        if (completeVisibleItem != null) {
            // For the header the offset is its top edge. Below it, rows above the item are added
            // to the header height: position 7 with a 600-pixel header and 362-pixel spacing gives
            // 600 + 2 × 362 = 1324, and an item top of -100 makes the offset -(1324 + 100 + 2) =
            // -1426.
            if (firstVisibleItemIndex == 0) {
                scrollOffset = completeVisibleItem.getTop();
            } else {
                // rows below the header are three items wide
                int subtrahend = (int) headerHeight +
                        (firstVisibleItemIndex - 1) / 3 * thumbnailSpacing;

                scrollOffset = -(subtrahend - completeVisibleItem.getTop() + 2);
            }
        }

        // The scrollbar is laid out only in ascending order, which is also the only order in which
        // it is visible.
        if (sortAscending) {

            int actionBarHeight = VeriApplication.statusBarHeight;
            // The panel starts at the header's bottom edge but never above the status bar height,
            // and fills the screen below that point.
            int yOffest = (int) Math.max(scrollOffset + headerHeight, actionBarHeight);

            RelativeLayout.LayoutParams transparencyLayoutParams =
                    (RelativeLayout.LayoutParams)scrollbarLayout.getLayoutParams();

            int newHeight = screen.height
                    - VeriApplication.statusBarHeight
                    - yOffest;

            // Params and alpha are updated only when the height changes, which avoids a relayout
            // on every scroll event once the header is gone.
            if (transparencyLayoutParams.height != newHeight) {
                transparencyLayoutParams.height = newHeight;
                scrollbarLayout.setLayoutParams(transparencyLayoutParams);
                scrollbarLayout.setY(yOffest);
                scrollbarLayout.setAlpha(1f - topOffsetPercent);
            }
        }
    }

    /**
     * Shows a tip only while no assets are loaded, with text chosen by event phase and sharing
     * state; event times are in seconds and are multiplied by 1000 before formatting.
     */
    private void updateTipsLayout() {

        if (assets.isEmpty()) {

            FrameLayout tipsLayout = (FrameLayout) findViewById(R.id.tips_layout);
            tipsLayout.setVisibility(View.VISIBLE);

            TextView tvTipTitle = (TextView) findViewById(R.id.tip_title_tv);
            TextView tvTipContent = (TextView) findViewById(R.id.tip_content_tv);
            String content;
            if (AppUtils.isNotYetEnded(event)) {
                if (viewModel.uploadActive) {
                    tvTipTitle.setText("Go have fun!");
                    String upToTime = AppUtils.formatTime(timeZone, event.endTime * 1000L);

                    content = "All photos you take with your Android camera will be automatically shared here until " + upToTime;
                } else if (AppUtils.isUpcoming(event) && uploader.hasShareSession(event)) {

                    // Upcoming event with a share session: the title counts down to the start and
                    // the content bolds the date range.
                    tvTipTitle.setText("Sharing begins in " + AppUtils.formatTimeRemaining
                            (event.startTime * 1000L));

                    String dateRange = AppUtils.formatTimeRange(timeZone, event.startTime * 1000L, event.endTime * 1000L);
                    content = "Photos you take with your Android camera between " + dateRange + " will " +
                            "automatically show up here (and you'll be able to see everyone else's, " +
                            "too!). You can change your sharing settings below at any time.";

                    SpannableString stringToBold = new SpannableString(content);

                    // The span covers the first occurrence of the date range, which is where it
                    // was inserted into the sentence.
                    stringToBold.setSpan(new StyleSpan(Typeface.BOLD), content.indexOf(dateRange),
                            content.indexOf(dateRange) + dateRange.length(), 0);
                    tvTipContent.setText(stringToBold);

                    // Returns early because the bolded text is already set; the plain setText
                    // after the branches would replace it.
                    return;

                } else {
                    tvTipTitle.setText("Remember to manually upload your photos");
                    content = "Since you turned off auto-share, remember to come back and upload"
                            + " each photo you want to share. For maximum fun, leave the sharing to us!";
                }
            } else {
                tvTipTitle.setText("Share the fun!");
                content = "Just because the party’s over doesn’t mean the fun is too. Take a sec to"
                        + " upload each photo you’d like to share.";
            }

            tvTipContent.setText(content);

        } else {
            findViewById(R.id.tips_layout).setVisibility(View.GONE);
        }
    }

    /**
     * Keeps the callback for the write-permission result, which onRequestPermissionsResult hands
     * to PermissionUtil together with the grant result.
     */
    @Override
    public void runWithPermission(final com.evlarix.veri.misc.Callback callback) {
        permissionCallback = callback;
        requestWritePermission();
    }

    /**
     * Opens the picker over the full time range, 0 to Long.MAX_VALUE, with no filter; the manual
     * upload dialog is hidden whether or not the network is up.
     */
    private void onUploadButtonClick(View v) {

        if (AppUtils.isNetworkConnected(this)) {
            openImagePicker(false, false, 0, Long.MAX_VALUE, "event view");
        } else {
            Toast.makeText(this, getString(R.string.no_internet_connection_try_again), Toast.LENGTH_LONG).show();
        }

        manualUploadDialog.setVisibility(View.GONE);
    }

    /**
     * With read permission already granted the manual upload dialog appears; otherwise the
     * permission flow starts and the dialog stays hidden.
     */
    private void onUploadClick(View v) {

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {

            manualUploadDialog.setVisibility(View.VISIBLE);

        } else {

            requestReadPermission();
        }
    }

    private void requestReadPermission() {
        if (userRepo.isPermissionDenied(Manifest.permission.READ_EXTERNAL_STORAGE)) {
            PermissionsDialog dialog = new PermissionsDialog();
            dialog.configure(Manifest.permission.READ_EXTERNAL_STORAGE, 45003,
                    "Allow PhotoParty to use your phone’s storage?",
                    "This lets PhotoParty store and access photos & videos on your phone and its SD card so you can share or upload.",
                    "open event");
            dialog.show(getSupportFragmentManager(), "perm_dialog");
        } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 45003);
        }
    }

    /**
     * True when the prompt was never shown, the event was opened at least five times, and the
     * event ended more than six hours ago.
     */
    private boolean isRatePromptDue(AssetCacheEntry eaCacheEntry) {

        long eventEndMillis = event.endTime * 1000L;
        // Six hours in milliseconds is 21,600,000, compared against the end time converted from
        // seconds.
        long sixHoursAgo = System.currentTimeMillis() - (1000 * 60 * 60 * 6);

        return !eaCacheEntry.rateShown && eaCacheEntry.openCount > 4
                && (sixHoursAgo > eventEndMillis);
    }

    /**
     * Refuses when the gallery plus a 50,000,000-byte margin exceeds free space; otherwise it
     * queues every asset not shared by the user for download on a background thread and starts the
     * downloader service.
     */
    private void confirmDownloadAll(final List<Asset> assets, final long gallerySize) {

        final long freeSpace = getExternalFilesDir(null).getFreeSpace();
        long buffer = 50000000L;

        // For a 2,000,000,000-byte gallery and 2,030,000,000 bytes free, 2,050,000,000 exceeds the
        // free space, so the download is refused; the message shows free space minus the margin.
        if (gallerySize + buffer > freeSpace) {
            VeriLog.logInfo(logTag, "gallery too big to download! free space: " + freeSpace + ",  gallery size: " + gallerySize);
            String freeSpaceString = formatBytes(freeSpace - buffer);
            String gallerySizeString = formatBytes(gallerySize);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Wait! You do not have enough space available (" + freeSpaceString + ") " +
                    "to download this entire gallery (" + gallerySizeString + "). Please clear " +
                            "some space and try again");
            builder.setPositiveButton("OK", null);
            builder.show();
        } else {

            Analytics.trackWithInfo(new AnalyticsEvent.Builder()
                    .setEventName("Event Interaction")
                    .addProperty("action", "download all")
                    .addProperty("actionSource", "event view")
                    .build(), event);

            Toast.makeText(PhotosFeedActivity.this, "Download Started!", Toast.LENGTH_SHORT).show();
            // Counted only for the toast; the background loop skips the same assets by comparing
            // each userId with the account id again.
            int assetsSharedByMe = 0;
            long myId = userRepo.getAccount().id;

            for (Asset a : assets) {
                if (a.userId == myId) {
                    assetsSharedByMe++;
                }
            }

            String assetsShared = "Skipping the " + assetsSharedByMe + " photos / videos that you shared";
            if (assetsSharedByMe == 1) {
                assetsShared = "Skipping the " + assetsSharedByMe + " photo / video that you shared";
            }

            if (assetsSharedByMe > 0) {
                Toast.makeText(PhotosFeedActivity.this, assetsShared, Toast.LENGTH_LONG).show();
            }

            // Queuing runs on the AsyncTask thread pool, and onPostExecute starts the downloader
            // back on the main thread once every entry is queued.
            AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... voids) {

                    VeriLog.logInfo(logTag, "starting download from background");

                    PhotoUploadDatabase database = PhotoUploadDatabase.getInstance(PhotosFeedActivity.this);
                    for (Asset asset : assets) {
                        if (asset.userId != userRepo.getAccount().id) {
                            database.queueDownload(asset, event.id, event.hash);
                        }
                    }

                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    super.onPostExecute(aVoid);
                    VeriLog.logInfo(logTag, "loaded " + assets.size() + " assets into downloads db");
                    // Called after the queue is filled, so the service starts with the full
                    // download list in the database.
                    DownloaderService.start(PhotosFeedActivity.this, uploader, event.name);
                }
            };

            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Formats in powers of 1024 with at most one decimal: 1,500,000 gives digit group 2 and 1.43,
     * shown as "1.4 MB". Zero or negative input, such as free space below the margin, gives "0".
     */
    private String formatBytes(long bytes) {
        if (bytes <= 0) return "0";
        final String[] units = new String[] { "B", "kB", "MB", "GB", "TB" };
        // Truncating log base 1024 picks the unit; 1,000 bytes gives group 0 and "1,000 B".
        int digitGroups = (int) (Math.log10(bytes)/Math.log10(1024));
        return new DecimalFormat("#,##0.#").format(bytes/Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }

    /**
     * Fetches the download list, totals its sizes and asks for confirmation above 1,000,000,000
     * bytes. The review-prompt check below runs right after the request is issued, without waiting
     * for its response.
     */
    private void startDownload() {

        components.getDataRepo().getAssetsForDownload(event.id, new Callback<AssetListResponse>() {
            @Override
            public void onSuccess(final AssetListResponse response, Object... extras) {

                // Sizes are summed as long, so galleries past the int range still total correctly.
                long gallerySize = 0;
                for (Asset asset : response.assets) {
                    gallerySize += asset.size;
                }

                final long finalGallerySize = gallerySize;

                VeriLog.logInfo(logTag, "total download will be " + finalGallerySize /1000000 + " MB");

                // The same formatted size appears in the dialog, and confirming passes the total
                // on to the free-space check.
                if (finalGallerySize > 1000000000) { // 1gb
                    VeriLog.logInfo(logTag, "Download is over 1 gb");
                    String formattedGallerySize = formatBytes(finalGallerySize);
                    AlertDialog.Builder builder = new AlertDialog.Builder(PhotosFeedActivity.this);
                    builder.setMessage("Wait! It is going to take " + formattedGallerySize + " of " +
                            "space to download this entire gallery. Are you sure you want to proceed?");
                    builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            confirmDownloadAll(response.assets, finalGallerySize);
                        }
                    });
                    builder.setNegativeButton("Cancel", null);
                    builder.show();
                } else {
                    confirmDownloadAll(response.assets, finalGallerySize);
                }
            }

            @Override
            public void onError(String errorMessage) {
                Toast.makeText(PhotosFeedActivity.this,
                        getString(R.string.general_api_err), Toast.LENGTH_LONG).show();
            }
        });

        // Same prompt sequence as the thank-you cell: mark rateShown, clear showThankYou, save,
        // show the dialog, and rebuild so the cell disappears.
        AssetCacheEntry entry = userRepo.getEventReviewState(this, event.id);
        if (entry != null) {

            if (isRatePromptDue(entry)) {

                // set rate shown & save prefs
                entry.rateShown = true;
                showThankYou = false;
                userRepo.saveEventReviewState(this, entry);

                FragmentManager manager = getSupportFragmentManager();
                ReviewPopupDialog.newInstance(
                        event,
                        getWindow().getDecorView().getSystemUiVisibility(),
                        userRepo.getAccount().id).show(manager, "rate_app_fragment");
                adapter.rebuildItems();
            }
        }

    }

    private void openGuestList(View v) {
        Intent intent = new Intent(this, GuestListActivity.class);
        intent.putExtra("key_event_id", event.id);
        intent.putExtra("key_source", "event view");

        startActivity(intent);
    }

    private void uploadButtonAlphaOn() {
        uploadPhotoNavButton.setAlpha(1f);
        moreNavButton.setAlpha(1f);
        uploadPhotoNavButton.setEnabled(true);
        moreNavButton.setEnabled(true);
    }

    /**
     * Posted to the status view's queue, so the text and icon change after any pending layout of
     * that view.
     */
    private void headerStatusPastPost() {

        statusView.post(new Runnable() {
            @Override
            public void run() {

                statusView.setText(AppUtils.formatDateRangeShort(timeZone, event.startTime, event.endTime));

                statusView.setTextColor(getResources().getColor(R.color.event_past_text));
                shareIcon.setImageDrawable(getResources().
                        getDrawable(R.drawable.sharing_icon_ended));

                sharingLabel.setText("Sharing");
            }
        });
    }

    /**
     * Live events show the remaining auto-share time in green when uploading is enabled and an
     * "off" message in red otherwise, again posted to the status view.
     */
    private void headerStatusLive(final boolean enabled) {

        statusView.post(new Runnable() {
            @Override
            public void run() {

                if (enabled) {
                    String timeRemaining = AppUtils.formatShortDuration(System.currentTimeMillis(), event.endTime * 1000L);
                    statusView.setText("AUTO-SHARING FOR " + timeRemaining);
                    statusView.setTextColor(getResources().getColor(R.color.sharing_on_green));

                } else {

                    // off state
                    statusView.setText("AUTO-SHARE IS OFF");
                    statusView.setTextColor(getResources().getColor(R.color.sharing_off_red));
                }

                sharingLabel.setText("Auto-share");
                shareIcon.setImageDrawable(getResources().getDrawable(enabled ? R.drawable.nav_icon_share_on : R.drawable.nav_icon_share_off));
            }
        });

    }

    /**
     * Observer of canUpload: the event phase picks the header text. Ended and live events enable
     * the nav buttons; upcoming ones disable them at half alpha.
     */
    private void updateEventStatus(boolean enabled) {

        if (AppUtils.hasEnded(event)) {

            headerStatusPastPost();
            uploadButtonAlphaOn();
        } else if (AppUtils.isLive(event)) {

            uploadButtonAlphaOn();
            headerStatusLive(enabled);

            // Managers get an extend button when the event is ending soon; the dialog's new end
            // time is written into event and hides the button once it no longer counts as ending
            // soon.
            if (event.isManager() && AppUtils.isEndingSoon(event)) {
                final TextView extendButton = (TextView) headerView.findViewById(R.id.extend_button);
                extendButton.setVisibility(View.VISIBLE);

                extendButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        ExtendAutoShareDialog dialog = new ExtendAutoShareDialog();
                        dialog.bind(event, new ExtendAutoShareDialog.ExtensionListener() {
                            @Override
                            public void eventExtended(long endTime) {
                                // The new end time is stored in the in-memory event.
                                event.endTime = endTime;
                                if (!AppUtils.isEndingSoon(event)) {
                                    extendButton.setVisibility(View.GONE);
                                }
                            }
                        });

                        FragmentManager manager = getSupportFragmentManager();
                        dialog.show(manager, "ExtendEventDialog");
                    }
                });
            }
        } else if (AppUtils.isUpcoming(event)) {

            // Upcoming events refresh timeZone from the event before the range is formatted.
            timeZone = TimeZone.getTimeZone(event.timeZone);
            statusView.post(new Runnable() {
                @Override
                public void run() {

                    statusView.setText(AppUtils.formatDateRangeShort(TimeZone.getTimeZone(event.timeZone),
                            event.startTime, event.endTime));

                    statusView.setTextColor(getResources().getColor(R.color.event_past_text));
                    statusView.invalidate();
                    sharingLabel.setText("Auto-share");
                    shareIcon.setImageDrawable(getResources().
                            getDrawable(enabled ? R.drawable.nav_icon_share_on : R.drawable.nav_icon_share_off));

                }
            });

            // Uploads and the action sheet stay unavailable until the event starts.
            uploadPhotoNavButton.setEnabled(false);
            uploadPhotoNavButton.setAlpha(.5f);

            moreNavButton.setEnabled(false);
            moreNavButton.setAlpha(.5f);
        }

        statusView.invalidate();
    }

    /**
     * Driven by the view model's network-connected value; any disconnected state shows the
     * no-internet bar.
     */
    private void onWifiStateChanged(Boolean connected) {
        noInternetBar.setVisibility(connected ? View.GONE : View.VISIBLE);
    }

    /**
     * A positive count shows the bar with a pluralised label, for example 1 gives "Showing 1
     * guest"; zero or less hides it.
     */
    private void updateFilterBar(int selectedCount) {
        if (selectedCount > 0) {
            filterBar.setVisibility(View.VISIBLE);
            String displayText = "Showing " + selectedCount + (selectedCount == 1 ? " guest" : " guests");
            TextView tv = (TextView) filterBar.findViewById(R.id.filter_bar_tv);
            tv.setText(displayText);
        } else {
            filterBar.setVisibility(View.GONE);
        }
    }

    /**
     * A null content means there is nothing to act on. Each action maps to a dialog, a permission
     * request or scheduling the uploader with the account's wifi-only setting.
     */
    private void handleAction(com.evlarix.veri.viewmodel.Event<PhotosFeedViewModel.FeedAction> action) {

        PhotosFeedViewModel.FeedAction content = action.getContentIfNotHandled();
        if (content == null) {
            return;
        }
        switch (content) {
            case SHOW_TURN_SHARING_OFF_DIALOG:
                confirmStopAutoSharing();
                break;

            case REQUEST_READ_PERMISSIONS:
                requestReadPermission();
                break;

            case REQUEST_WRITE_PERMISSIONS:
                requestWritePermission();
                break;

            case START_UPLOADER:
                AssetUploaderWorker.scheduleUpload(userRepo.getAccount().wifiOnly, event.name);
                break;
        }
    }

    /**
     * Observes the app-wide banner only when this event has no seen flag yet or its flag is TRUE.
     * Closing the banner stores false for the event, so later screens for it in the same session
     * skip the banner.
     */
    private void observeSunsetBanner() {
        // show sunset banner
        VeriApplication app = (VeriApplication) getApplication();
        final SessionState sessionState = app.sessionState;
        Boolean bannerSeen = sessionState.getSeenEvents().get(event.id);
        // A null entry and TRUE are handled the same; only an explicit false skips the observer.
        if (bannerSeen == null || Boolean.TRUE.equals(bannerSeen)) {
            app.bannerLive.observe(this, new Observer<BannerConfig>() {
                private void hideSunsetBanner(SessionState sessionState, View banner, View close) {
                    // The close view is passed in but not used; only the session flag and the
                    // banner's visibility change.
                    sessionState.getSeenEvents().put(event.id, false);
                    banner.setVisibility(View.GONE);
                }

                public void renderBanner(BannerConfig bannerConfig) {
                    if (bannerConfig.isVisible()) {
                        View banner = findViewById(R.id.sunset_plan_banner);
                        ((AppCompatTextView) banner.findViewById(R.id.description))
                                .setText(bannerConfig.getText());
                        banner.setVisibility(View.VISIBLE);

                        View.OnClickListener closeListener = new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                hideSunsetBanner(sessionState, banner, v);
                            }
                        };
                        banner.findViewById(R.id.close)
                                .setOnClickListener(closeListener);
                    }
                }

                @Override
                public void onChanged(BannerConfig bannerConfig) {
                    renderBanner(bannerConfig);
                }
            });
        }
    }


    /**
     * Ties each view-model LiveData to a screen update. The observers are bound to this activity's
     * lifecycle, so they stop at destruction without manual removal.
     */
    private void observeViewModel() {

        viewModel.getNetworkConnected()
                .observe(this, connected -> onWifiStateChanged(connected));

        viewModel.getDialogRequests()
                .observe(this, action -> handleAction(action));

        viewModel.getCanUpload()
                .observe(this, enabled -> updateEventStatus(enabled));

        viewModel.getShowUploadPrompt()
                .observe(this, enabled -> setWifiBarVisible(enabled));

        // A filter change closes the drawer, reloads the first page with the new filter and jumps
        // to the top. LiveData replays a held value when the observer becomes active, so a set
        // filter also triggers this on start.
        viewModel.getSelectedIdsText()
                .observe(this, new Observer<String>() {
                    @Override
                    public void onChanged(String filterText) {
                        PhotosFeedActivity.this.closeDrawer();
                        loadFeed();

                        layoutManager.scrollToPosition(0);
                        updateScrollbarPosition();
                    }
                });

        viewModel.getSelectedCount()
                .observe(this, count -> updateFilterBar(count));

        viewModel.getFeedState()
                .getCloseRequests()
                .observe(this, feedStateEvent -> closeDrawerOnEvent(feedStateEvent));
    }

    /**
     * The order of steps matters: event before the view model, executor and thumbnailSize before
     * the adapter builds holders, recyclerView before the adapter inflates the header, and
     * setContentView before rebuildItems looks up views by id on the activity.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        VeriLog.logInfo(logTag, "onCreate: " + this);

        // The event arrives as JSON in the "event_json" extra; a missing or unparseable extra
        // leaves nothing usable for the rest of the screen.
        event = new Gson().fromJson(getIntent().getStringExtra("event_json"), Event.class);
        imageUri = Uri.parse(AppUtils.getEventImageUrl(event.id, event.updatedAt));

        // The factory reads event, which the line above has just set.
        viewModel = ViewModelProviders.of(this, new ViewModelFactory())
                   .get(PhotosFeedViewModel.class);
        observeViewModel();

        // Both receivers are registered in onResume and unregistered in onPause.
        connectivityReceiver = new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                viewModel.updateNetworkState();
            }
        };

        refreshReceiver = new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                VeriLog.logInfo("PhotosFeedActivity", "signal to refresh broadcast state");
                viewModel.refresh();
            }
        };

        // This receiver lives from creation to onDestroy, so event edits are picked up even while
        // the screen is paused.
        LocalBroadcastManager.getInstance(this).registerReceiver(eventEditedReceiver,
                new IntentFilter("action_event_edited"));

        // Must exist before the adapter creates GIF holders, whose loaders capture it when
        // constructed.
        executor = Executors.newFixedThreadPool(5);
        picasso = Picasso.with(this);

        if (userRepo.getAccount() == null) {
            VeriLog.logInfo(logTag, "restoring account from disk");
            userRepo.restoreAccount();
        }

        int cacheSize = 5000000;
        // Sizes count two bytes per pixel against a 5,000,000 budget; a 360 × 468 thumbnail costs
        // 336,960, so roughly fourteen fit before the least recently used are evicted.
        thumbnailCache = new LruCache<Long, Drawable>(cacheSize) {
            @Override
            protected int sizeOf(Long key, Drawable value) {
                return value.getIntrinsicWidth() * value.getIntrinsicHeight() * 2;
            }
        };

        defaultSystemUiVisibility = getWindow().getDecorView().getSystemUiVisibility();

        // initialize screen dimensions
        screen = AppUtils.getScreenSize(this);

        // initialize image grid values
        thumbnailSize = VeriApplication.thumbnailSize;
        // The extra 2 pixels are the divider at the bottom of each tile.
        thumbnailSpacing = thumbnailSize + 2;
        headerHeight = (int) getResources().getDimension(R.dimen.header_height);

        AppUtils.setStatusBarColor2(this, getResources().getColor(R.color.status_bar_clr_trans));
        timeZone = TimeZone.getTimeZone(event.timeZone);

        uploader = PhotoUploadDatabase.getInstance(this);

        fragmentManager = getSupportFragmentManager();
        // A retained viewer survives recreation and is found again by tag; otherwise a new one is
        // added hidden, ready for openAssetViewer to show.
        Fragment frag = fragmentManager.findFragmentByTag(assetViewerKey);
        if (frag != null) {
            assetViewer = (AssetViewerFragment)frag;
        } else {
            assetViewer = new AssetViewerFragment();
            assetViewer.setRetainInstance(true);

            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(R.id.top_container, assetViewer, assetViewerKey);
            transaction.hide(assetViewer);
            transaction.commit();
        }

        // create the initial (empty) asset list
        assets = new ArrayList<>();

        cameraHelper = new PhotoPicker(this, userRepo, null);
        // The layout is inflated without a parent and set as content only near the end, so views
        // are looked up through drawerLayout until then.
        drawerLayout = (DrawerLayout)getLayoutInflater().inflate(R.layout.photos_feed_layout, null);

        boolean showSplash = getIntent().getBooleanExtra("key_show_splash", false);

        // The splash covers the feed for 1500 ms, is removed with a fade-out animation, and its
        // container is hidden 500 ms later so the fade is visible.
        if (showSplash) {
            final SplashFragment splashFragment = new SplashFragment();

            FragmentTransaction splashTransaction = getSupportFragmentManager().beginTransaction();
            splashTransaction.replace(R.id.splash_container, splashFragment, "splash_fragment");
            splashTransaction.commitAllowingStateLoss();

            drawerLayout.findViewById(R.id.splash_container).setVisibility(View.VISIBLE);

            int splashDuration = 1500;

            drawerLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    FragmentTransaction splashTransaction = getSupportFragmentManager().beginTransaction();
                    splashTransaction.setCustomAnimations(0, R.anim.splash_fade_out);
                    splashTransaction.remove(splashFragment);
                    splashTransaction.commit();

                    drawerLayout.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            drawerLayout.findViewById(R.id.splash_container).setVisibility(View.GONE);
                        }
                    }, 500);
                }
            }, splashDuration);
        }

        // Given the drawer layout and this activity, so the upload bar can find its views before
        // setContentView.
        uploadBar = new UploadBarView(this, drawerLayout, this);


        manualUploadDialog = drawerLayout.findViewById(R.id.manual_upload_dialog_layout);

        uploadButton = drawerLayout.findViewById(R.id.upload_button);
        uploadButton.setOnClickListener(this::onUploadButtonClick);
        manualUploadDialog.setOnClickListener(this::hideManualUploadDialog);


        uploadPhotoNavButton = drawerLayout.findViewById(R.id.upload_photo_nav_button);
        uploadPhotoNavButton.setOnClickListener(this::onUploadClick);

        bottomBar = drawerLayout.findViewById(R.id.bottom_bar_layout);
        wifiOnlyBar = drawerLayout.findViewById(R.id.wifi_only_bar);
        wifiOnlyBar.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AlertDialog alertDialog = new AlertDialog.Builder(PhotosFeedActivity.this)
                        .setMessage("Disable WiFi only upload and share photos now?")
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                viewModel.disableWifiOnly();
                            }
                        })
                        .setNegativeButton("No", null)
                        .create();
                alertDialog.setCanceledOnTouchOutside(false);
                alertDialog.show();
            }
        });
        TextView wantToTurnOnWifiUpload = (TextView)wifiOnlyBar
                .findViewById(R.id.want_to_turn_on_wifi_upload_tv);

        String underlineText = "Want to upload them now?";
        SpannableString spanString = new SpannableString(underlineText);
        spanString.setSpan(new UnderlineSpan(), 0, spanString.length(), 0);

        wantToTurnOnWifiUpload.setText(spanString);

        filterFragment = (FilterFragment) getSupportFragmentManager().findFragmentById(R.id.filter_fragment);

        scrollbarLayout = (RelativeLayout) drawerLayout.findViewById(R.id.feed_scrollbar);
        // Built with the event's time zone and bound to the scrollbar panel before the scroll
        // listener can call it.
        scrollbarController = new ScrollbarController(this, timeZone);
        scrollbarController.bindViews(scrollbarLayout);

        feedSpinner = (ProgressBar) drawerLayout.findViewById(R.id.feed_spinner);
        noInternetBar = drawerLayout.findViewById(R.id.no_internet_bar);

        progressBar = (ProgressBar) drawerLayout.findViewById(R.id.progress_bar);
        progressBar.setVisibility(View.INVISIBLE);

        titleView = (TextView) drawerLayout.findViewById(R.id.event_title_tv);
        statusView = (TextView) drawerLayout.findViewById(R.id.event_status_tv);
        shareIcon = (ImageView) drawerLayout.findViewById(R.id.nav_bar_share_icon);
        sharingLabel = (TextView) drawerLayout.findViewById(R.id.nav_bar_sharing_tv);

        editEventButton = drawerLayout.findViewById(R.id.edit_event_button);

        navBarLayout = drawerLayout.findViewById(R.id.nav_bar_layout);
        navBarLayout.bringToFront();

        View inviteLayout = drawerLayout.findViewById(R.id.invite_layout);
        inviteLayout.setOnClickListener(this::openGuestList);

        titleView.setText(event.name);

        View sharingStatusLayout = drawerLayout.findViewById(R.id.sharing_status_layout);
        sharingStatusLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewModel.onUploadClicked();
            }
        });

        // Taps on the title and the status text are forwarded to the share icon's own click
        // handling.
        titleView.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                shareIcon.callOnClick();
            }
        });

        statusView.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                shareIcon.callOnClick();
            }
        });

        filterBar = drawerLayout.findViewById(R.id.filter_bar);
        filterBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.openDrawer(Gravity.RIGHT);
            }
        });

        View stopFilterIcon = drawerLayout.findViewById(R.id.stop_filtering_icon);
        stopFilterIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewModel.clearFilter();
            }
        });

        // Only managers get the edit button; it fetches the latest event before opening the
        // editor, so the editor receives fresh data instead of the intent's copy.
        if (event.isManager()) {
            editEventButton.setVisibility(View.VISIBLE);
            editEventButton.bringToFront();
            editEventButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The fresh event is sent to the editor as JSON in the same "event_json" extra
                    // this screen reads.
                    components.getDataRepo().getEvent(event.id, new Callback<Event>() {
                        @Override
                        public void onSuccess(Event response, Object... extras) {
                            Intent intent = new Intent(PhotosFeedActivity.this, EditEventActivity.class);
                            String eventJson = new Gson().toJson(response, Event.class);
                            intent.putExtra("event_json", eventJson);
                            startActivity(intent);
                        }

                        @Override
                        public void onError(String errorMessage) {
                            Toast.makeText(PhotosFeedActivity.this,
                                    getString(R.string.general_api_err), Toast.LENGTH_LONG).show();
                        }
                    });
                }
            });
        }

        View sortAndFilterLayout = drawerLayout.findViewById(R.id.nav_bar_sort_layout);
        sortAndFilterLayout.setOnClickListener((new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.openDrawer(Gravity.RIGHT);
            }
        }));

        topContainer = (RelativeLayout) drawerLayout.findViewById(R.id.top_container);

        View topBar = drawerLayout.findViewById(R.id.top_bar);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) topBar.getLayoutParams();

        params.topMargin = VeriApplication.statusBarHeight;

        swipeLayout = (SwipeRefreshLayout) drawerLayout.findViewById(R.id.swipe_layout);
        swipeLayout.setOnRefreshListener(this);

        recyclerView = (RecyclerView) drawerLayout.findViewById(R.id.recyclerview);

        // Three vertical spans; the scrubber, scroll-offset and pagination math all assume rows
        // three tiles wide.
        layoutManager = new StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL);
        layoutManager.setGapStrategy(StaggeredGridLayoutManager.GAP_HANDLING_MOVE_ITEMS_BETWEEN_SPANS);
        layoutManager.setOrientation(StaggeredGridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new ColumnDividerDecoration(3, 2,
                thumbnailSize, thumbnailSize * 2,
                getResources().getDrawable(R.drawable.vertical_divider)));

        adapter = new FeedAdapter();
        recyclerView.setAdapter(adapter);
        // Flings slide the bottom bar: flinging toward the top of the feed brings it back to its
        // resting place, flinging the other way pushes it down by the nav bar height. Returning
        // false lets the RecyclerView still perform the fling.
        recyclerView.setOnFlingListener(new RecyclerView.OnFlingListener() {
            @Override
            public boolean onFling(int velocityX, int velocityY) {
                // Measured lazily on the first fling, which assumes the bar is at rest at that
                // moment.
                if (bottomBarThreshold == 0f) {
                    bottomBarThreshold = bottomBar.getY() + bottomBar.getHeight();
                    navBarHeight = navBarLayout.getHeight();
                }
                // The bar is brought back only when it sits below its resting bottom edge.
                if (velocityY < 0) {
                    float botBarBottom = bottomBar.getY() + bottomBar.getHeight();
                    if (botBarBottom > bottomBarThreshold) {
                        ObjectAnimator animation = ObjectAnimator.ofFloat(
                                bottomBar,
                                "y", bottomBarThreshold - bottomBar.getHeight()
                        );
                        animation.setDuration(300);
                        animation.start();
                    } else {
                        return false;
                    }

                } else {
                    // The bar is pushed down only from exactly its resting position, so repeated
                    // flings do not move it further.
                    float botBarBottom = bottomBar.getY() + bottomBar.getHeight();
                    if (botBarBottom == bottomBarThreshold) {
                        ObjectAnimator animation = ObjectAnimator.ofFloat(
                                bottomBar,
                                "y", bottomBarThreshold - bottomBar.getHeight() + navBarHeight
                        );
                        animation.setDuration(300);
                        animation.start();
                    } else {
                        return false;
                    }
                }
                return false;
            }
        });

        int totalHeight = screen.height;
        // onStart has not yet run for this instance, so showThankYou still holds its initial false
        // here.
        int adOffset = showThankYou ? 1 : 0;
        // Rows needed for assetCount tiles plus the thank-you cell, three per row, rounded up. For
        // 100 photos this is 99 / 3 + 1 = 34 rows. A count of 0 still gives one row, because Java
        // truncates -1 / 3 to 0.
        int totalRows = (event.assetCount - 1 + adOffset) / 3 + 1;
        // Header plus row heights minus one screen gives the scrollable distance: with a 600-pixel
        // header, 34 rows of 362 and a 2000-pixel screen it is 600 + 12,308 − 2000 = 10,908.
        feedHeight = (int) headerHeight + totalRows * (thumbnailSize + 2) - totalHeight;
        drawerLayout.setDrawerListener(this);
        // Locked closed so a swipe cannot open it; the filter bar and sort button open it in code
        // and closeDrawer shuts it.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.RIGHT);

        View backButton = drawerLayout.findViewById(R.id.back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        moreNavButton = drawerLayout.findViewById(R.id.nav_bar_more_layout);
        moreNavButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {

                // The action sheet goes on the back stack, so back removes it; both of its actions
                // call onBackPressed first to dismiss it.
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

                InviteActionSheet actionSheet = new InviteActionSheet();
                actionSheet.setListener(new InviteActionSheet.ActionSheetListener() {
                    // Download needs write permission; when it is denied the download runs from
                    // the permission result callback instead.
                    @Override public void onDownload() {
                        onBackPressed();
                        if (ActivityCompat.checkSelfPermission(PhotosFeedActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                            runWithPermission(new ResultCallback() {
                                @Override
                                public void onResult(Object... results) {
                                    startDownload();
                                }
                            });
                        } else {
                            startDownload();
                        }
                    }

                    @Override public void onShare() {
                        // Shares plain text: the subject names the event and the body is a gallery
                        // page address built from the event id.
                        onBackPressed();
                        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                        intent.setType("text/plain");

                        String emailSubject = "Photos/Videos from " + event.name;
                        intent.putExtra(android.content.Intent.EXTRA_SUBJECT, emailSubject);

                        String sharePageUrl = "https://event.photoparty.example/gallery/" + event.id;
                        intent.putExtra(android.content.Intent.EXTRA_TEXT, sharePageUrl);
                        startActivity(Intent.createChooser(intent, "Choose App To Share"));
                    }
                });

                transaction.add(R.id.top_container, actionSheet, "more_action_sheet").addToBackStack(null);
                transaction.commitAllowingStateLoss();
            }
        });

        // On every scroll it reports the deepest visible position, realigns the scrollbar, starts
        // the next page near the end and, in ascending order, moves the scrubber.
        RecyclerView.OnScrollListener scrollListener =
                new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView,
                    int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                int[] dvPositions = new int[3];
                layoutManager.findLastVisibleItemPositions(dvPositions);
                // Only the first span's position is used as the deepest position.
                int deepestVisiblePosition = dvPositions[0];

                viewModel.setDeepestVisiblePosition(deepestVisiblePosition);

                int totalRows = adapter.getItemCount();
                int paginationBuffer = 6;

                updateScrollbarPosition();

                // Pages load within six items of the end: with the header and 24 assets there are
                // 25 items, so a deepest position above 19 starts a request.
                if (!reachedEnd && !loading) {
                    // load the next page once the deepest visible item is close to the end
                    totalRows -= paginationBuffer;

                    if (deepestVisiblePosition > totalRows) {
                        VeriLog.logInfo(logTag, "loading older images due to scroll");
                        loading = true;
                        swipeLayout.setRefreshing(true);
                        progressBar.setVisibility(View.VISIBLE);
                        loadOlderImages();
                    }
                }

                // Only real vertical movement updates the scrubber, using the absolute offset
                // against feedHeight.
                if (sortAscending && dy != 0) {
                    int topOffset = Math.abs(scrollOffset);
                    scrollbarController.scrollToOffset(topOffset, feedHeight);
                }
            }
        };

        recyclerView.addOnScrollListener(scrollListener);

        // From here the activity's findViewById reaches the feed's views, which rebuildItems needs
        // through updateTipsLayout.
        setContentView(drawerLayout);
        // Draws the header and the empty-feed tip before the first page arrives from onStart.
        adapter.rebuildItems();

        // handle joining event
        boolean isJoiningEvent = getIntent().getBooleanExtra("key_joining_event", false);
        // Joining shows the share prompt and a phase-specific tooltip; tapping the tooltip hides
        // it.
        if (isJoiningEvent) {
            ShareToSingleEventDialog.show(this, event, new ShareToSingleEventDialog.ShareListener() {
                @Override
                public void onPositive() {

                    Analytics.trackWithInfo(new AnalyticsEvent.Builder()
                        .setEventName("Upload Prompt Interaction")
                        .addProperty("action", "select photos")
                        .addProperty("actionSource", "join event prompt")
                        .build(), event);

                    PhotosFeedActivity.this.openImagePicker(true, true, event.startTime * 1000L, event.endTime * 1000L, "join event prompt");
                }

                @Override
                public void onNegative() {

                    Analytics.trackWithInfo(new AnalyticsEvent.Builder()
                            .setEventName("Upload Prompt Interaction")
                            .addProperty("action", "cancel")
                            .addProperty("actionSource", "join event prompt")
                            .build(), event);
                }
            }, "join event prompt");

            final View toolTipsLayout = drawerLayout.findViewById(R.id.tool_tips_layout);
            toolTipsLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    toolTipsLayout.setVisibility(View.GONE);
                }
            });

            // Ended events show the past-event tip shifted 7 dp downward by a negative bottom
            // margin; live events with at least one asset show the auto-share range.
            if (AppUtils.hasEnded(event)) {
                View toolTipsEndedLayout = toolTipsLayout.findViewById(R.id.tool_tips_past_event_layout);
                toolTipsEndedLayout.setVisibility(View.VISIBLE);

                RelativeLayout.LayoutParams tipParams = (RelativeLayout.LayoutParams) toolTipsLayout.getLayoutParams();
                tipParams.setMargins(0, 0, 0, -AppUtils.dpToPx(7f, this));
                toolTipsLayout.invalidate();
                toolTipsLayout.setVisibility(View.VISIBLE);
            } else if (AppUtils.isLive(event) && event.assetCount > 0) {

                View toolTipsLiveEventLayout = toolTipsLayout.findViewById(R.id.tool_tips_live_event_layout);
                toolTipsLiveEventLayout.setVisibility(View.VISIBLE);
                toolTipsLayout.setVisibility(View.VISIBLE);

                TextView tvToolTip = (TextView) toolTipsLayout.findViewById(R.id.tool_tip_tv);
                // The current time is divided by 1000 because this formatter receives seconds,
                // like event.endTime.
                String msg = "Auto-share is on! Any photos you take between now and "
                        + AppUtils.formatDateTimeRange(timeZone, System.currentTimeMillis() / 1000, event.endTime)
                        + " will be automatically uploaded here.";

                tvToolTip.setText(msg);
            }
        }

        observeSunsetBanner();
    }

    /**
     * On an event-edited local broadcast, the event is read from the repository and the header is
     * redrawn from it.
     */
    private BroadcastReceiver eventEditedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // grab event from db and redraw header
            EventsRepository.getInstance().getEvent(event.id)
                    .observe(PhotosFeedActivity.this, new Observer<Event>() {
                @Override public void onChanged(Event updated) {
                    applyEvent(updated);
                }
            });
        }

        // A null event keeps the current one; either way the title and header picture address are
        // refreshed, and the full rebind reloads the header image.
        private void applyEvent(Event ev) {
            if (ev != null) {
                event = ev;
            }
            titleView.setText(event.name);
            imageUri = Uri.parse(AppUtils.getEventImageUrl(event.id, event.updatedAt));
            adapter.notifyDataSetChanged();
        }
    };

    /**
     * Stops the GIF threads, unregisters the event-edited receiver registered in onCreate and
     * empties the thumbnail cache.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        executor.shutdown();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(eventEditedReceiver);
        VeriLog.logInfo(logTag, "onDestroy: " + this);
        thumbnailCache.evictAll();
    }

    /**
     * Replaces the stored intent and refreshes the feed; the event is not parsed again from the
     * new intent.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        VeriLog.logInfo(logTag, "onNewIntent");
        setIntent(intent);
        onRefresh();
    }

    /**
     * Request code 100 is the image picker; every other result goes to cameraHelper for the header
     * photo.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        Log.i(logTag, "onactivityresult: " + requestCode);

        // The scroll to the top is posted so it runs after the feed has been laid out again.
        if (requestCode == 100) {
            if (resultCode == RESULT_OK) {
                recyclerView.post(new Runnable() {
                    @Override public void run() {
                        layoutManager.scrollToPosition(0);
                    }
                });
            }
        } else {
            cameraHelper.onPhotoResult(requestCode, resultCode, intent);
        }
    }

    /**
     * Unregisters exactly the three receivers registered in onResume.
     */
    @Override
    public void onPause() {
        super.onPause();
        unregisterReceiver(connectivityReceiver);
        unregisterReceiver(pushReceiver);

        LocalBroadcastManager.getInstance(this).unregisterReceiver(refreshReceiver);
    }

    /**
     * Connectivity changes update the view model, push broadcasts may refresh the feed, and the
     * local refresh signal asks the view model to refresh.
     */
    @Override
    public void onResume() {
        super.onResume();

        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(connectivityReceiver, filter);

        IntentFilter pushFilter = new IntentFilter("push_received");
        registerReceiver(pushReceiver, pushFilter);

        LocalBroadcastManager.getInstance(this).registerReceiver(refreshReceiver,
                new IntentFilter("refresh_sharing_state"));

        // A photo picked for the header is shown from the local file at once and submitted as an
        // event edit with storage and the data repository.
        if (cameraHelper.isPhotoSelected()) {
            imageUri = Uri.fromFile(cameraHelper.getPhotoFile());
            EditEventRequest.Builder builder = new EditEventRequest.Builder(event);

            builder.setPhoto(cameraHelper.getPhotoFile());
            builder.submit(getComponents().getStorage(), getComponents().getDataRepo(),
                    new ResultCallback() {
                        @Override public void onResult(Object... results) {
                            cameraHelper.reset();
                        }
                    },
                    new ResultCallback() {
                        @Override public void onResult(Object... results) {
                            VeriLog.logError(logTag, "error updating event: " + results[0]);
                            // On failure the picker state is reset only when there is no photo
                            // file.
                            if (cameraHelper.getPhotoFile() == null) {
                                cameraHelper.reset();
                            }
                        }
                    });
        }

        AutoSharingService.startIfNeeded(this);
        // Rebuilds from the current list so view-model state such as the network flag is reflected
        // on return.
        adapter.rebuildItems();

        if (userRepo.getAccount() != null && !userRepo.isTosAccepted(userRepo.getAccount().id)) {
            VeriLog.logInfo(logTag, "user logged in but hasn't accepted new TOS, show");
            // The tag check keeps repeated resumes from stacking several terms dialogs.
            if (getSupportFragmentManager().findFragmentByTag("changeOfTermsFrag") == null) {
                ChangeOfTermsDialog termsDialog = new ChangeOfTermsDialog();
                termsDialog.setCancelable(false);
                termsDialog.show(getSupportFragmentManager(), "changeOfTermsFrag");
            }
        }
    }

    /**
     * Counts an open of this event, picks the sort order, decides whether the thank-you cell
     * appears and reloads the first page.
     */
    @Override
    protected void onStart() {
        super.onStart();

        AssetCacheEntry entry = userRepo.getEventReviewState(this, event.id);
        if (entry == null) {
            entry = new AssetCacheEntry();
            entry.eventId = event.id;
        }

        // The count is saved on every start, so coming back to the screen counts as another open
        // toward the review prompt.
        entry.openCount++;
        visitCount = entry.openCount;
        userRepo.saveEventReviewState(this, entry);

        // The chained assignment sets both the field and the local. The cell needs ascending
        // order, more than two opens, more than 200 assets and no earlier prompt; a third open of
        // a 250-asset ascending event qualifies.
        boolean ascending = sortAscending = AppUtils.shouldSortAscending(event);
        showThankYou = false;
        if (ascending && visitCount > 2 && event.assetCount > 200 && !entry.rateShown) {
            showThankYou = true;
        }

        // Asks for a visible scrollbar, though loadFeed right after applies the filter rule and
        // setScrollbarVisible the ascending rule.
        setScrollbarVisible(true);
        loadFeed();

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
            VeriLog.logInfo(logTag, "found storage permission denied");
            requestReadPermission();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Refreshes on a push only when the top rows are in view and the last refresh is more than
     * five seconds old.
     */
    private BroadcastReceiver pushReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String logMessage;
            int[] vPositions = new int[3];
            layoutManager.findFirstVisibleItemPositions(vPositions);

            // A first visible position below 6 means the viewer is within the top two rows of
            // tiles.
            if (vPositions[0] < 6) {
                long currTime = System.currentTimeMillis();
                if (lastRefreshTime == 0 || currTime - lastRefreshTime > 5000) {

                    if (lastRefreshTime > 0) {
                        logMessage = "near top of feed, refreshing, X seconds have passed: "
                                + ((currTime - lastRefreshTime) / 1000);
                    } else {
                        logMessage = "near top of feed, refreshing because it is the first time";
                    }
                    VeriLog.logInfo(logTag, logMessage);
                    PhotosFeedActivity.this.onRefresh();
                } else {
                    VeriLog.logInfo(logTag, "Not Refreshing feed, only " + (currTime - lastRefreshTime) / 1000 + " seconds have passed");
                }
            } else {
                VeriLog.logInfo(logTag, "not refreshing, not at top:");
            }
        }
    };

    /**
     * Accepts only single-permission results with a matching request code and permission name; the
     * read result gets an empty callback and the write result the callback saved by
     * runWithPermission.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {

        VeriLog.logInfo(logTag, "onRequestPermissionResult: " + requestCode + ", permissions: " + permissions.length);
        // 45003 is the code requestReadPermission sends.
        if (requestCode == 45003 // READ request code
                && permissions.length == 1
                && permissions[0].equalsIgnoreCase(Manifest.permission.READ_EXTERNAL_STORAGE)) {

            PermissionUtil.onPermissionResultWithSource(this, permissions[0], grantResults[0], new ResultCallback() {
                @Override
                public void onResult(Object... results) {
                }
            }, userRepo, "open event");

        } else if (requestCode == 45006 // WRITE request code
                && permissions.length == 1
                && permissions[0].equalsIgnoreCase(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

            PermissionUtil.onPermissionResultWithSource(this, permissions[0], grantResults[0], permissionCallback, userRepo, "download asset");

        }
    }

    com.evlarix.veri.misc.Callback permissionCallback;

    /**
     * A visible viewer is asked to resume its assets after a configuration change such as
     * rotation.
     */
    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);

        if (!assetViewer.isHidden()) {
            assetViewer.resumeAssets();
        }
    }

    /**
     * Closes the viewer back into the grid, ignoring repeated calls until openAssetViewer clears
     * closingViewer.
     */
    @Override
    public void onViewerClosed(final int position) {

        Log.i(logTag, "closing asset viewer to position: " + position);

        // The viewer can report closing more than once; only the first call runs.
        if (closingViewer) {
            return;
        }

        closingViewer = true;

        int orientation = this.getResources().getConfiguration().orientation;
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // When the screen was not in portrait, 250 ms pass first so the rotation to portrait can
        // finish before the tile is looked up.
        if (orientation != Configuration.ORIENTATION_PORTRAIT) {

            getWindow().getDecorView().postDelayed(new Runnable() {
                @Override public void run() {
                    scrollToAssetAndOpen(position);
                }
            }, 250);
        } else {
            scrollToAssetAndOpen(position);
        }
    }

    private void scrollToAssetAndOpen(int position) {
        // Asset index to adapter position adds one for the header and one more for the thank-you
        // cell: index 5 becomes 6, or 7 with the cell.
        int captionRowOffset = showThankYou ? 2 : 1;
        final int targetPosition = position + captionRowOffset;
        recyclerView.postDelayed(new Runnable() {
            @Override public void run() {
                // After 200 ms, a tile still on screen gets the zoom-out animation toward its
                // bounds before the viewer hides; otherwise the viewer hides at once.
                View v = layoutManager.findViewByPosition(targetPosition);
                if (v != null) {
                    Rect bounds = new Rect();
                    Point globalOffset = new Point();
                    v.getGlobalVisibleRect(bounds, globalOffset);

                    Drawable gifDrawableFrame = null;
                    RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(v);

                    if (holder instanceof PhotoViewHolder) {
                        PhotoViewHolder pvh = (PhotoViewHolder) holder;
                        gifDrawableFrame = pvh.imageView.getDrawable();
                    } else if (holder instanceof GifViewHolder) {

                        GifViewHolder gifHolder = (GifViewHolder) holder;
                        gifDrawableFrame = thumbnailCache.get(gifHolder.assetId);
                    } else if (holder instanceof PlaceholderViewHolder) {
                        PlaceholderViewHolder phvh = (PlaceholderViewHolder) holder;
                        gifDrawableFrame = thumbnailCache.get(phvh.assetId);
                    }

                    assetViewer.animateZoomOut(gifDrawableFrame, bounds,
                            VeriApplication.statusBarHeight, new ResultCallback() {
                        @Override
                        public void onResult(Object... results) {
                            hideAssetViewer();
                        }
                    });
                } else {
                    hideAssetViewer();
                }
            }
        }, 200);
    }

    /**
     * Hides and resets the viewer unless the activity is already destroyed.
     */
    private void hideAssetViewer() {

        if (!isDestroyed()) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.hide(assetViewer);
            transaction.commit();
            assetViewer.resetViewer();
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        return false;
    }

    /**
     * Scrolls the grid to follow the viewer's current asset, a third of the list's height below
     * the top; with an 1800-pixel list the offset is 600.
     */
    @Override
    public void onItemFocused(int position) {
        int adOffset = showThankYou ? 1 : 0;
        int offset = (recyclerView.getHeight() / 3) ;
        layoutManager.scrollToPositionWithOffset(position + adOffset + 1, offset);
    }

    // drawer slide
    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {

    }

    @Override
    public void onDrawerOpened(View drawerView) {

    }

    @Override
    public void onDrawerClosed(View drawerView) {

    }

    /**
     * Back closes the topmost layer first: the likes overlay, then the viewer, then the filter
     * drawer.
     */
    @Override
    public void onBackPressed() {
        if (fragmentManager.findFragmentByTag(likesFragmentKey) != null) {
            hideExtras();
        } else if (assetViewer != null && !assetViewer.isHidden()) {
            assetViewer.onSwipeClose();
        } else if (drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
            closeDrawer();
        } else if (isTaskRoot() && fragmentManager.findFragmentByTag("more_action_sheet") == null) {
            Intent intent = new Intent(this, HomeActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        } else {
            System.currentTimeMillis();
            super.onBackPressed();
        }
    }

    @Override public CloudStorage getStorage() {
        return getComponents().getStorage();
    }

    /**
     * Restores the window flags saved in onCreate, or switches to fullscreen when the viewer hides
     * its chrome.
     */
    @Override
    public void setChromeVisible(boolean visible) {

        Log.i(logTag, "showing info bar?: " + visible);
        int visibility = visible ? defaultSystemUiVisibility : View.SYSTEM_UI_FLAG_FULLSCREEN;

        getWindow().getDecorView().setSystemUiVisibility(visibility);
    }

    @Override
    public Event getEvent() {
        return event;
    }

    /**
     * Posted so the adapter change runs on the main thread's queue, after the viewer's current
     * work.
     */
    @Override
    public void removeAsset(final long assetId) {
        topContainer.post(new Runnable() {
            @Override
            public void run() {
                adapter.removeAsset(assetId);
            }
        });
    }

    @Override
    public void showExtras() {
        assetViewer.showDetailsOverlay(fragmentManager, likesFragmentKey, R.id.top_container);
    }

    @Override
    public void hideExtras() {
        assetViewer.showOverlay(fragmentManager, likesFragmentKey);
    }

    @Override public AppSettings getSession() {
        return userRepo;
    }

    /**
     * Shows the same review dialog as the thank-you cell, without changing the saved review state.
     */
    @Override
    public void onLimitReached() {
        Log.i(logTag, "showing rate dialog");
        FragmentManager manager = getSupportFragmentManager();
        ReviewPopupDialog.newInstance(
                event,
                getWindow().getDecorView().getSystemUiVisibility(),
                userRepo.getAccount().id).show(manager, "rate_app_fragment");
    }
}
