/*
 * Shows a full-screen, swipeable viewer for a list of event assets. It opens with a zoom from a
 * thumbnail, pages through an AssetPagerAdapter in a ViewPager, and shows the poster, time, likes
 * and video controls over each page. It also handles like, delete or report, share and download
 * actions. The handlers share state: assetList and currentPosition pick the asset, assetDetailsMap
 * holds server details that bindPosition fetches and the like button and onDurationReady read, and
 * blurCache holds blurred thumbnails that onImageLoaded fills for the background ImageSwitcher.
 * The needed order is onAttach (host and context), onCreate (adapter, RenderScript), onCreateView,
 * then openFromTransition or openAssetAt, which installs the page listener that closeViewer
 * removes.
 */
package com.evlarix.veri.assetviewer;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.renderscript.RenderScript;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.LifecycleOwner;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.Gson;
import com.evlarix.veri.R;
import com.evlarix.veri.VeriApplication;
import com.evlarix.veri.AppComponents;
import com.evlarix.veri.AppUtils;
import com.evlarix.veri.VeriLog;
import com.evlarix.veri.account.AppSettings;
import com.evlarix.veri.analytics.Analytics;
import com.evlarix.veri.api.dto.AssetWrapper;
import com.evlarix.veri.model.Asset;
import com.evlarix.veri.model.AssetCacheEntry;
import com.evlarix.veri.model.Event;
import com.evlarix.veri.misc.AspectRatio;
import com.evlarix.veri.misc.Callback;
import com.evlarix.veri.misc.ErrorCallback;
import com.evlarix.veri.misc.SharingUtils;
import com.evlarix.veri.photosfeed.GifCache;
import com.evlarix.veri.photosfeed.UriCallback;
import com.evlarix.veri.photosfeed.VideoCacheTask;
import com.evlarix.veri.storage.CloudStorage;
import com.evlarix.veri.viewmodel.BaseFragment;
import com.evlarix.veri.assetviewer.report.ReportViewModelBase;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * The attaching activity must implement AssetViewerHost, because onAttach casts the context to it.
 * The fragment is also the adapter's click listener and the swipe layout's close listener.
 */
public class AssetViewerFragment extends BaseFragment<ReportViewModelBase> implements View.OnClickListener, VerticalSwipeCloseFrameLayout.SwipeCloseListener {

    /**
     * Loaded in onCreateView and shown as the end-side compound drawable of the video uploading
     * label.
     */
    Drawable loadingDrawable;
    ImageView exitButton;
    /**
     * Keyed by asset id and filled from bindPosition's getAsset and getAssetDetails responses. The
     * like button does nothing for an asset that has no entry here yet.
     */
    Map<Long, AssetWrapper> assetDetailsMap;
    /**
     * Created in onCreate, then destroyed and nulled in onDestroy. onImageLoaded checks it for
     * null before blurring.
     */
    RenderScript renderScript;
    /**
     * Blurred thumbnails keyed by asset id and capped at 10 MiB, counted in bitmap bytes through
     * sizeOf. A 216x384 ARGB_8888 blur takes 331,776 bytes, so about 31 of them fit before the
     * least recently used one is evicted.
     */
    LruCache<Long, BitmapDrawable> blurCache;
    /**
     * Index into assetList of the page on screen. The page listener and openAssetAt update it, and
     * every action handler reads it.
     */
    int currentPosition;
    /**
     * setOverlayVisible sets this to 0.0 when it shows the overlay and to 1.0 when it hides it.
     */
    public static float overlayAlpha;
    private ExtendedViewPager viewPager;
    /**
     * The position the viewer was opened at. onItemFocused does not report this position to the
     * host.
     */
    int initialPosition;
    /**
     * Start scale worked out by animateZoomIn. animateZoomOut scales back down to this same value.
     */
    float zoomScale;
    /**
     * The platform's short animation time, read in onAttach and used by both zoom animations.
     */
    private int animDuration;
    /**
     * Last page index whose blurred background was chosen during a scroll. The -1 value means none
     * has been chosen, and keeping the index stops the work from repeating on every scroll
     * callback.
     */
    private int prefetchPosition;

    /**
     * Shows the blurred copy of the current or upcoming asset behind the pager.
     */
    private ImageSwitcher imageSwitcher;
    RelativeLayout rootLayout;
    RelativeLayout fadeableLayout;
    RelativeLayout decorationsLayout;
    View progressBar;
    /**
     * Request code for the share chooser. onActivityResult acts only on 101, so a share result is
     * only logged.
     */
    private final int shareRequestCode = 12388;

    /**
     * Calls onSwipeClose when the user swipes vertically to close.
     */
    VerticalSwipeCloseFrameLayout swipeCloseLayout;

    /**
     * The host activity, saved in onAttach. onCreate needs it for the screen size and
     * RenderScript.
     */
    Context context;
    /**
     * Uses the runtime class name, so a subclass logs under its own name.
     */
    final String tag = getClass().getSimpleName();
    List<Asset> assetList;
    /**
     * The event's time zone if the host had an event at attach time, otherwise the device default.
     * setDecorations formats the relative post time with it.
     */
    TimeZone timeZone;

    TextView videoUploadingView;
    View videoExtrasLayout;
    TextView nameTextView;
    TextView timeTextView;
    ImageView posterAvatarView;
    View shareButton;
    ImageButton rightButton;

    SeekBar seekBar;
    /**
     * True while the user drags the seek bar. onPlaybackProgress skips updates during the drag so
     * player ticks don't move the thumb under the finger.
     */
    boolean seeking = false;

    /**
     * Set when a photo page becomes the target before its blur exists. onImageLoaded clears it and
     * shows the blur once that position's image arrives.
     */
    boolean pendingFocus = false;
    int pendingFocusPosition = -1;

    View downloadButton;

    View likesPill;
    TextView likesTextView;
    ImageButton likeButton;
    /**
     * Application-wide components whose data repo serves the asset, like, unlike and delete
     * requests.
     */
    AppComponents dataManager;
    TextView currentTimeText;
    TextView maxTimeText;


    AspectRatio screenSize;


    /**
     * Downscale factor and blur radius passed to AppUtils.blurBitmap for the background.
     */
    public static float blurScale = 0.2f;
    public static float blurRadius = 15.0f;
    /**
     * Built in onCreate, so updateAssetList and openAssetAt can use it before the view exists.
     */
    AssetPagerAdapter pagerAdapter;

    AssetViewerHost host;

    /**
     * Kept as a single instance so closeViewer can remove it and openAssetAt can add it again.
     */
    private PageChangeListener pageChangeListener = new PageChangeListener();

    /**
     * Starts the chooser only while the fragment is attached, because video and download callbacks
     * can arrive later. The "share" event is tracked only when the chooser actually starts.
     */
    private void shareAsset(String mimeType, String prefix, Uri copiedUri, Asset currentAsset) {
        Intent shareChooser = SharingUtils.buildShareChooser(context, mimeType, prefix, copiedUri, currentAsset);
        if (isAdded()) {
            startActivityForResult(shareChooser, shareRequestCode);
            trackAssetEvent(currentAsset, "share");
        }
    }

    /**
     * Posts through the progress bar's handler, so callers on the photo download thread can hide
     * the spinner and toast safely.
     */
    private void showShareError() {
        progressBar.post(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(View.INVISIBLE);
                Toast.makeText(context, context.getString(R.string.general_api_err), Toast.LENGTH_SHORT).show();
            }
        });
    }



    /**
     * Callbacks the viewer needs from its activity: chrome and extras visibility, session and
     * event data, storage, and removal or close notices.
     */
    public interface AssetViewerHost {
        void setChromeVisible(boolean isVisible);
        void showExtras();
        void hideExtras();
        /**
         * onAttach allows this to be null, but the action handlers read fields from it directly.
         */
        Event getEvent();
        AppSettings getSession();
        CloudStorage getStorage();
        void onItemFocused(int position);
        void removeAsset(long assetId);
        void onLimitReached();

        /**
         * The download button passes the download here when the write-storage permission is
         * denied.
         */
        void runWithPermission(Callback callback);

        /**
         * Receives the position that was on screen when the viewer closed.
         */
        void onViewerClosed(int position);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i(tag, "onResume");
    }

    /**
     * Nulling the context after destroy lets late thumbnail callbacks in onImageLoaded skip
     * blurring.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        renderScript.destroy();
        renderScript = null;
    }

    /**
     * The host is set before timeZone because the zone comes from host.getEvent(). A
     * ClassCastException follows if the activity does not implement AssetViewerHost.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i(tag, "onAttach");
        this.host = (AssetViewerHost)context;
        timeZone = (host.getEvent() != null) ? TimeZone.getTimeZone(host.getEvent().timeZone) : TimeZone.getDefault();
        this.context = context;
        animDuration = this.context.getResources().getInteger(android.R.integer.config_shortAnimTime);

        dataManager = ((VeriApplication)context.getApplicationContext()).getComponents();

    }

    /**
     * Depends on the context saved in onAttach, which runs first.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        assetDetailsMap = new HashMap<>();
        assetList = new ArrayList<>();
        screenSize = AppUtils.getScreenSize(context);

        blurCache = new LruCache<Long, BitmapDrawable>(1024 * 1024 * 10) {
            @Override
            protected int sizeOf(Long key, BitmapDrawable value) {
                return value.getBitmap().getByteCount();
            }
        };


        // Starts at -1 so the first scroll always picks a background.
        prefetchPosition = -1;

        renderScript = RenderScript.create(context);
        pagerAdapter = new AssetPagerAdapter(getActivity(), this, this, screenSize);
    }

    /**
     * Applies a server asset response to the overlay. The likes pill is shown only for a positive
     * count, and the heart reflects the user's own like. For type 2 (video) it places the controls
     * below the image and shows the uploading label only when neither full resolution nor
     * processing is done.
     */
    private void updateAssetInfo(int width, int height, int likes, boolean userLike, int type, boolean fullresAvail, boolean finishedProcessing) {
        VeriLog.logInfo(tag, "decorations from asset response: w/h: " + width + "," + height + ", likes: " + likes + ", isLiked?: " + userLike);

        if (likes > 0) {
            likesPill.setVisibility(View.VISIBLE);
            likesTextView.setText(likes + "");
        } else {
            likesPill.setVisibility(View.GONE);
        }

        likeButton.setImageResource(userLike ? R.drawable.assetviewer_button_like_on : R.drawable.assetviewer_button_like_off);


        if (type == 2) {
            float videoUiY = computeExtrasY((float)width, (float)height);
            videoExtrasLayout.setY(videoUiY);

            videoUploadingView.setVisibility(View.GONE);
            // The label is set GONE first and shown again below only in the not-ready case, so a
            // change of page clears an old indicator.
            videoUploadingView.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, loadingDrawable, null);
            if (!fullresAvail && !finishedProcessing) {
                videoUploadingView.setVisibility(View.VISIBLE);
            }
        }

    }

    /**
     * Works out a Y position just above the bottom edge of an image fitted in the centre of the
     * screen. For example, a 1600x900 video on a 1080x1920 portrait screen at density 3, when
     * 0.5625 is at or below the screen ratio, gives an image height of 607. The bottom edge is
     * then 960 + 303.5 = 1263.5, below the 1770 limit. Taking off 45dp and 25dp (210 px) gives
     * 1053.5.
     */
    private float computeExtrasY(float width, float height) {
        // Takes screenSize as is in portrait and swaps width and height in landscape.
        int model_width = (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) ? screenSize.width : screenSize.height;
        int model_height = (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) ? screenSize.height : screenSize.width;
        float aspect = height/width;

        int modelImageHeight;

        // An image taller than the screen's ratio fills the full height. Otherwise its height
        // follows from the full width.
        if (aspect > screenSize.aspectRatio) {
            modelImageHeight = model_height;
        } else {
            modelImageHeight = (int)((aspect) * model_width);
        }

        // The image is centred vertically, so its bottom is half the screen height plus half the
        // image height.
        float imageYEnd = (model_height / 2.0f) + (modelImageHeight / 2.0f);

        float y = imageYEnd;
        // Never lower than 50dp above the bottom of the screen.
        float yMin = model_height - AppUtils.dpToPx(50.0f, context);
        if (y > yMin) {
            y = yMin;
        }

        float yQuash = AppUtils.dpToPx(45.0f, context);

        // Moves the result up a further 45dp, then 25dp, so the controls sit inside the image's
        // bottom edge.
        float finalY = y - yQuash;
        finalY -= AppUtils.dpToPx(25.0f, context);

        return finalY;
    }

    /**
     * A posterId or time of -1 clears the avatar or time; resetViewer uses this. Owners and event
     * managers see the delete icon and everyone else sees the report icon, the same test the right
     * button's handler uses.
     */
    private void setDecorations(long posterId, String name, long time, boolean isOwner, boolean isAdmin) {
        Log.i(tag, "setting decorations: " + posterId + "," + name);

        if (posterId == -1) {
            posterAvatarView.setImageDrawable(null);
        } else {
            AppUtils.loadAvatar(context, posterId, posterAvatarView, 0);
        }

        nameTextView.setText(name);

        if (time == -1) {
            timeTextView.setText("");
        } else {
            timeTextView.setText(AppUtils.formatRelativeTime(timeZone, time));
        }

        if (isOwner || isAdmin) {
            rightButton.setImageDrawable(context.getResources().getDrawable(R.drawable.assetviewer_button_delete));
        } else {
            rightButton.setImageDrawable(context.getResources().getDrawable(R.drawable.report_icon));
        }
    }


    /**
     * Adds a temporary ImageView to rootLayout and animates it from the thumbnail's bounds to the
     * full-screen bounds, then runs the callback and removes the view. Both Rect arguments are
     * changed in place. globalOffset turns screen coordinates into coordinates local to the
     * layout.
     */
    private void animateZoomIn(Rect startBounds, Drawable drawable, Rect finalBounds, Point globalOffset, final Callback callback) {
        final ImageView zoomImageView = new ImageView(context);
        zoomImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        zoomImageView.setLayoutParams(new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // mutate() gives this view its own drawable state, so the animation doesn't change other
        // users of the same drawable.
        zoomImageView.setImageDrawable(drawable.mutate());

        // This FIT_CENTER setting replaces the CENTER_CROP set above, so FIT_CENTER is the one in
        // effect.
        zoomImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        rootLayout.addView(zoomImageView);

        startBounds.offset(-globalOffset.x, -globalOffset.y);
        finalBounds.offset(-globalOffset.x, -globalOffset.y);

        Log.i(tag, "final bounds before zoom: " + finalBounds);
        // Adjust the start bounds to be the same aspect ratio as the final
        // bounds using the "center crop" technique. This prevents undesirable
        // stretching during the animation. Also calculate the start scaling
        // factor (the end scaling factor is always 1.0).
        if ((float) finalBounds.width() / finalBounds.height()
                > (float) startBounds.width() / startBounds.height()) {
            // Extend start bounds horizontally

            zoomScale = (float) startBounds.height() / finalBounds.height();
            // Rect fields are ints, so the compound assignments below drop the fractional part of
            // the float delta.
            float startWidth = zoomScale * finalBounds.width();
            float deltaWidth = (startWidth - startBounds.width()) / 2;
            startBounds.left -= deltaWidth;
            startBounds.right += deltaWidth;
        } else {
            // Extend start bounds vertically
            zoomScale = (float) startBounds.width() / finalBounds.width();
            // Example: start 200x200 and final 1080x1920 take this branch. zoomScale is 200/1080 ≈
            // 0.185, startHeight ≈ 355.6 and deltaHeight ≈ 77.8, so the start rect grows by about
            // 78 px at both top and bottom.
            float startHeight = zoomScale * finalBounds.height();
            float deltaHeight = (startHeight - startBounds.height()) / 2;
            startBounds.top -= deltaHeight;
            startBounds.bottom += deltaHeight;
        }


        // Show the zoomed-in view. When the animation begins, it will
        // position the zoomed-in view in the place of the thumbnail.
        zoomImageView.setVisibility(View.VISIBLE);

        // Set the pivot point for SCALE_X and SCALE_Y transformations
        // to the top-left corner of the zoomed-in view (the default
        // is the center of the view).
        zoomImageView.setPivotX(0f);
        // Scaling about the top-left corner lets the X and Y animations move that corner straight
        // from the start rect to the final rect.
        zoomImageView.setPivotY(0f);

        // Construct and run the parallel animation of the four translation and
        // scale properties (X, Y, SCALE_X, and SCALE_Y).
        AnimatorSet set = new AnimatorSet();
        set
                .play(ObjectAnimator.ofFloat(zoomImageView, View.X,
                        startBounds.left, finalBounds.left))
                .with(ObjectAnimator.ofFloat(zoomImageView, View.Y,
                        startBounds.top, finalBounds.top))
                .with(ObjectAnimator.ofFloat(zoomImageView, View.SCALE_X,
                        zoomScale, 1f))
                .with(ObjectAnimator.ofFloat(zoomImageView,
                        View.SCALE_Y, zoomScale, 1f));
        set.setDuration(animDuration);
        set.setInterpolator(new DecelerateInterpolator());
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The callback runs before the temporary view is removed. In openFromTransition
                // this shows the pager before the copy disappears.
                callback.onResult();
                Log.i(tag, "finished zoom, view: " + zoomImageView);

                rootLayout.removeView(zoomImageView);
            }

            // An Animator still calls onAnimationEnd after a cancel, so the callback still runs
            // when the animation is cancelled.
            @Override
            public void onAnimationCancel(Animator animation) {
            }
        });
        set.start();

    }


    /**
     * The owner is whoever's user id matches the session account. Type 1 is reported as "photo"
     * and every other type as "video". bindPosition calls this on a worker thread.
     */
    private void trackAssetEvent(Asset currentAsset, String actionString) {
        boolean isOwner = currentAsset.userId == host.getSession().getAccount().id;

        Event event = host.getEvent();
        com.evlarix.veri.analytics.AnalyticsEvent e =
                new com.evlarix.veri.analytics.AnalyticsEvent.Builder()
                        .setEventName("Asset Interaction")
                        .setAction(actionString)
                        .addProperty("assetOwner", isOwner ? "self" : "guest")
                        .addProperty("assetID", currentAsset.id)
                        .addProperty("assetType", (currentAsset.type == 1) ? "photo" : "video")
                        .build();

        Analytics.trackWithInfo(e, event);
    }

    /**
     * Binds the views and wires every button. The pager gets its adapter here but no page listener
     * until openAssetAt.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.asset_viewer_fragment_layout, null);

        rootLayout = (RelativeLayout) v.findViewById(R.id.asset_viewer_root_layout);
        swipeCloseLayout = (VerticalSwipeCloseFrameLayout) v.findViewById(R.id.vertical_swipe_frame);
        fadeableLayout = (RelativeLayout) v.findViewById(R.id.fadeable);
        swipeCloseLayout.setListener(this);
        videoUploadingView = (TextView) v.findViewById(R.id.video_uploading_view);

        videoExtrasLayout = v.findViewById(R.id.video_extras_layout);

        decorationsLayout = (RelativeLayout) v.findViewById(R.id.decorations_layout);
        posterAvatarView = (ImageView) v.findViewById(R.id.poster_avatar_view);
        nameTextView = (TextView) v.findViewById(R.id.name_text_view);
        timeTextView = (TextView) v.findViewById(R.id.time_text_view);
        likeButton = ((ImageButton) v.findViewById(R.id.like_heart));
        seekBar = ((SeekBar) v.findViewById(R.id.seekbar));
        currentTimeText = (TextView) v.findViewById(R.id.vid_time_current_text);
        maxTimeText = (TextView) v.findViewById(R.id.vid_time_max_text);
        likesPill = v.findViewById(R.id.layout_pills_likes);
        likesTextView = (TextView) v.findViewById(R.id.likes_text_view);
        shareButton = v.findViewById(R.id.share_button);
        rightButton = (ImageButton) v.findViewById(R.id.right_button);
        downloadButton = v.findViewById(R.id.download_asset_button);
        progressBar = v.findViewById(R.id.progress_bar);

        imageSwitcher = (ImageSwitcher) v.findViewById(R.id.switcher);
        // ImageSwitcher asks the factory for its two child views. Each one stretches the blur to
        // fill the frame.
        imageSwitcher.setFactory(new ViewSwitcher.ViewFactory(){

            @Override
            public View makeView() {
                ImageView imageView = new ImageView(context);
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                imageView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                return imageView;
            }

        });

        // Progress is in milliseconds, because onDurationReady sets the max to the duration in ms.
        // The new position is sent to the player only when the finger lifts.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                seeking = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                seeking = false;
                pagerAdapter.setVideoPosition(seekBar.getProgress());
            }
        });
        // Opens the extras only when the current asset has at least one like. The decorations and
        // swipe layout stay hidden until showOverlay brings them back.
        v.findViewById(R.id.expand_asset_extras_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v2) {
                if (assetList.isEmpty()) {

                } else if (assetList.get(currentPosition).likeCount > 0) {
                    decorationsLayout.setVisibility(View.INVISIBLE);
                    swipeCloseLayout.setVisibility(View.INVISIBLE);
                    host.showExtras();
                }
            }
        });

        setupLikeButton();
        setupRightButton();
        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When the permission is denied the host handles the request and runs the download
                // through the callback. Otherwise the download starts at once.
                if (ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                    host.runWithPermission(new Callback() {
                        @Override
                        public void onResult(Object... args) {
                            downloadCurrentAsset();
                        }
                    });
                } else {
                    downloadCurrentAsset();
                }

            }
        });

        // Above KitKat the decorations are pushed below the status bar by its height.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            ((RelativeLayout.LayoutParams) decorationsLayout.getLayoutParams()).topMargin = VeriApplication.statusBarHeight;
        }

        loadingDrawable = context.getResources().getDrawable(R.drawable.loading_icon);
        exitButton = (ImageView)v.findViewById(R.id.asset_viewer_exit_button);
        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeViewer();
            }
        });


        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareCurrentAsset();
            }
        });


        // Sets a 10dp gap between pages.
        viewPager = (ExtendedViewPager) v.findViewById(R.id.photo_viewer_pager);
        viewPager.setPageMargin(AppUtils.dpToPx(10.0f, context));
        viewPager.setAdapter(pagerAdapter);

        return v;
    }


    /**
     * With the listener removed, later page changes no longer run bindPosition until openAssetAt
     * adds it again. The host then gets the position and turns its chrome back on.
     */
    private void closeViewer() {
        viewPager.removeOnPageChangeListener(pageChangeListener);

        host.onViewerClosed(currentPosition);
        host.setChromeVisible(true);
    }

    /**
     * The same owner-or-manager test as setDecorations decides between delete and report. A delete
     * asks for confirmation, runs the request, then tracks it, has the host remove the asset and
     * closes the viewer. A report opens AssetReportActivity, whose result arrives in
     * onActivityResult as request 101.
     */
    private void setupRightButton() {
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (assetList.isEmpty()) {
                } else {
                    final Asset asset = assetList.get(currentPosition);

                    if ((asset.userId == host.getSession().getAccount().id) || host.getEvent().isManager()) {
                        final long assetId = asset.id;
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

                        // Type 2 is called a video and every other type a photo.
                        alertDialogBuilder.setMessage("Are you sure want to delete this " + (asset.type == 2 ? "video?" : "photo?"));

                        alertDialogBuilder.setTitle("Delete confirmation");
                        alertDialogBuilder.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // Disabled while the request is pending, so a second tap can't
                                // start a second delete. An error only turns the button back on.
                                rightButton.setEnabled(false);
                                dataManager.getDataRepo().deleteAsset(assetId, new com.evlarix.veri.api.Callback<Void>() {
                                    @Override
                                    public void onSuccess(Void result, Object... tag) {
                                        rightButton.setEnabled(true);
                                        VeriLog.logInfo(AssetViewerFragment.this.tag, "Deleted asset: " + asset + " with success");

                                        trackAssetEvent(asset, "delete");
                                        host.removeAsset(assetId);

                                        closeViewer();
                                    }

                                    @Override
                                    public void onError(String errorMessage) {
                                        rightButton.setEnabled(true);

                                    }
                                });

                            }
                        });

                        alertDialogBuilder.setNegativeButton("Cancel", null);

                        AlertDialog alertDialog = alertDialogBuilder.create();
                        alertDialog.show();

                    } else {
                        long assetIdToReport = asset.id;
                        Intent reportIntent = new Intent(context, AssetReportActivity.class);
                        reportIntent.putExtra("key_asset_id", assetIdToReport);
                        reportIntent.putExtra("key_user_id", asset.userId);
                        // The event goes to the report screen as a Gson JSON string under
                        // "key_event_json".
                        reportIntent.putExtra("key_event_json", (new Gson()).toJson(host.getEvent()));

                        startActivityForResult(reportIntent, 101);
                    }

                }

            }
        });
    }

    /**
     * Updates likes optimistically: the heart, the count and both copies of the asset change
     * before the server answers. The button stays disabled until it replies, and a failure does
     * not undo the local change. An asset whose details are not in assetDetailsMap yet is only
     * logged.
     */
    private void setupLikeButton() {
        likeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (assetList.isEmpty()) {
                } else {

                    final Asset asset = assetList.get(currentPosition);
                    if (assetDetailsMap.containsKey(asset.id)) {
                        final Asset wrapperAsset = assetDetailsMap.get(asset.id).asset;
                        if (wrapperAsset.liked) { //if liked
                            wrapperAsset.liked = false;
                            likeButton.setImageResource(R.drawable.assetviewer_button_like_off);
                            // Example: 3 likes become 2 and the pill shows "2". Going from 1 to 0
                            // hides the pill through updateLikesCount.
                            int count = wrapperAsset.likeCount - 1;
                            updateLikesCount(count);
                            wrapperAsset.likeCount = count;
                            // The list copy is kept in step, so the expand-extras check and later
                            // rebinds see the new count.
                            asset.likeCount = count;

                            likeButton.setEnabled(false);
                            dataManager.getDataRepo().unlikeAsset(asset.id, new com.evlarix.veri.api.Callback<Void>() {
                                @Override
                                public void onSuccess(Void result, Object... tag) {
                                    likeButton.setEnabled(true);
                                }

                                @Override
                                public void onError(String errorMessage) {
                                    likeButton.setEnabled(true);
                                }
                            });
                        } else { //not liked
                            likeButton.setEnabled(false);
                            dataManager.getDataRepo().likeAsset(asset.id, new com.evlarix.veri.api.Callback<Void>() {
                                @Override
                                public void onSuccess(Void result, Object... tag) {
                                    likeButton.setEnabled(true);
                                }

                                @Override
                                public void onError(String errorMessage) {
                                    likeButton.setEnabled(true);
                                }
                            });

                            trackAssetEvent(asset, "like");

                            wrapperAsset.liked = true;
                            likeButton.setImageResource(R.drawable.assetviewer_button_like_on);

                            // A like counts toward the review prompt even if the server call later
                            // fails. The prompt fires only when due and this event has more than
                            // one like. Setting rateShown stops it firing again, and the entry is
                            // saved whether or not it fired.
                            AssetCacheEntry entry = host.getSession().getEventReviewState(context, host.getEvent().id);
                            // A null entry skips the prompt bookkeeping entirely.
                            if (entry != null) {
                                entry.likeCount ++;

                                Log.i(tag, "photo like count: " + entry.likeCount);

                                if (isPromptDue(entry)) {
                                    if (entry.likeCount > 1) {
                                        entry.rateShown = true;
                                        host.onLimitReached();
                                    }
                                }

                                host.getSession().saveEventReviewState(context, entry);
                            }

                            // Example: 0 likes become 1, and updateLikesCount makes the pill
                            // visible with "1".
                            int count = wrapperAsset.likeCount + 1;
                            updateLikesCount(count);
                            wrapperAsset.likeCount = count;
                            asset.likeCount = count;
                        }
                    } else {
                        VeriLog.logInfo(AssetViewerFragment.this.tag, "not in map: " + asset.id);
                    }

                }

            }
        });
    }

    /**
     * Gives the base fragment a ReportViewModelBase built with null. onViewModelReady does nothing
     * with it.
     */
    @Override
    public ReportViewModelBase createViewModel() {
        return new ReportViewModelBase(null);
    }

    @Override
    public void onViewModelReady(ReportViewModelBase mvpPresenter, LifecycleOwner lifecycleOwner) {

    }

    /**
     * Due only once (rateShown still false), after more than 4 opens, and when now is more than 6
     * hours (21,600,000 ms) past the event start. startTime is in seconds, hence × 1000. With
     * startTime 1,000 s the prompt is due once the clock passes 21,601,000 ms.
     */
    private boolean isPromptDue(AssetCacheEntry entry) {
        return (!entry.rateShown && (entry.openCount > 4 && System.currentTimeMillis() - 6 * 60 * 60 * 1000L > (host.getEvent().startTime * 1000L)));
    }
    /**
     * Only request 101, the report screen, is handled. The screen returns the removed asset id
     * under "ASSED_REMOVED_ID", and -1 (also the default) means nothing was removed. A removal is
     * tracked with its reason if the list is not empty, then the host removes the asset and the
     * viewer closes.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i(tag, "onActivityResult: " + requestCode + ", res: " + resultCode);

        if (requestCode == 101) {
            if (data != null) {
                long reportedId = data.getLongExtra("ASSED_REMOVED_ID", -1);
                Log.i(tag, "reportedId: " + reportedId + ", assetlist: " + assetList.size());
                if (reportedId != -1) {
                    if (assetList != null && !assetList.isEmpty()) {
                        String reason = data.getStringExtra("key_report_reason");
                        Asset currentAsset = assetList.get(currentPosition);
                        boolean isOwner = currentAsset.userId == host.getSession().getAccount().id;

                        Log.i(tag, "tracking report asset event");
                        com.evlarix.veri.analytics.AnalyticsEvent e =
                                new com.evlarix.veri.analytics.AnalyticsEvent.Builder()
                                        .setEventName("Asset Interaction")
                                        .addProperty("action", "report")
                                        .addProperty("reportReason", reason)
                                        .addProperty("assetOwner", isOwner ? "self" : "guest")
                                        .addProperty("assetID", currentAsset.id)
                                        .addProperty("assetType", (currentAsset.type == 1) ? "photo" : "video")
                                        .build();

                        Analytics.trackWithInfo(e, host.getEvent());
                    }

                    // The removal and close happen even when the list was empty and no event was
                    // tracked.
                    host.removeAsset(reportedId);
                    closeViewer();

                    return;
                }
            }

            VeriLog.logInfo(tag, "No asset was reported");
        }
    }

    /**
     * Receives a page's loaded image. It blurs the image at most once per asset id into blurCache.
     * If this position was waiting for focus, it then shows the cached blur in the background
     * switcher.
     */
    public void onImageLoaded(final int itemPosition, final View focusedChild, final BitmapDrawable drawable, long assetId) {
        // A thumbnail can land after onDestroy has destroyed the RenderScript context.
        if (drawable != null && renderScript != null) {
            // Skips the blur when the id is already cached, so a page that reloads does not blur
            // again.
            if (blurCache.get(assetId) == null) {

                Bitmap blurred = AppUtils.blurBitmap(drawable.getBitmap(), renderScript, blurScale, blurRadius);

                BitmapDrawable blurredDrawable = new BitmapDrawable(context.getResources(), blurred);
                blurCache.put(assetId, blurredDrawable);
            }
        }

        if (pendingFocus && pendingFocusPosition == itemPosition) {

            pendingFocus = false;
            pendingFocusPosition = -1;
            // If no blur was made, because the drawable was null or RenderScript was gone, this
            // clears the background.
            imageSwitcher.setImageDrawable(blurCache.get(assetId));
        }
    }

    /**
     * Removes the fragment added under this tag, such as the one from showDetailsOverlay, with a
     * slide animation. It then restores the decorations and the swipe layout hidden by the expand
     * click. commitAllowingStateLoss lets this run even after the activity has saved its state.
     */
    public void showOverlay(FragmentManager fragmentManager, String tag) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        transaction.setCustomAnimations(R.anim.from_top, R.anim.to_top);
        transaction.remove(fragmentManager.findFragmentByTag(tag));
        transaction.commitAllowingStateLoss();

        setOverlayVisible(true, false);
        swipeCloseLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Adds the extra-info fragment for the current asset under the given tag. showOverlay later
     * removes it by the same tag. Plain commit() throws if the activity has already saved its
     * state.
     */
    public void showDetailsOverlay(FragmentManager fragmentManager, String tag, int containerRes) {
        AssetExtraInfoFragment assetExtraInfoFragment = new AssetExtraInfoFragment();
        assetExtraInfoFragment.setAsset(assetList.get(currentPosition));

        FragmentTransaction transaction = fragmentManager.beginTransaction();

        transaction.setCustomAnimations(R.anim.from_top, R.anim.to_top);
        transaction.add(containerRes, assetExtraInfoFragment, tag);
        transaction.commit();
    }

    /**
     * Reverses the opening zoom. A copy of the drawable is placed over the current page and
     * animated to the thumbnail's bounds, scaling down to zoomScale, and then onFinish runs. With
     * no current page it finishes at once. finalBounds is changed in place.
     */
    public void animateZoomOut(Drawable drawable, Rect finalBounds, float scrollOffset, final Callback onFinish) {
        final ImageView zoomImageView = new ImageView(context);

        View currentView = pagerAdapter.getCurrentPage();

        if (currentView == null) {
            onFinish.onResult();
            return;
        }

        Log.i(tag, "curview: " + currentView + ", at pos: " + currentPosition);
        zoomImageView.setLayoutParams(currentView.getLayoutParams());

        zoomImageView.setImageDrawable(drawable);
        rootLayout.addView(zoomImageView);

        Rect startBounds = new Rect();
        Point globalOffset = new Point();

        Log.i(tag, "final bounds: " + finalBounds);
        // getGlobalVisibleRect gives screen coordinates and the offset, and the subtraction below
        // makes them local to rootLayout.
        currentView.getGlobalVisibleRect(startBounds, globalOffset);

        startBounds.offset(-globalOffset.x, -globalOffset.y);

        zoomImageView.setPivotX(0f);
        zoomImageView.setPivotY(0f);

        Log.i(tag, "start bounds: " + startBounds);
        Log.i(tag, "final bounds: " + finalBounds);

        // Moves the target up by the list's scroll offset, e.g. top 400 with offset 120 becomes
        // 280. The float result is cut to an int.
        finalBounds.top -= scrollOffset;
        // Construct and run the parallel animation of the four translation and
        // scale properties (X, Y, SCALE_X, and SCALE_Y).
        AnimatorSet set = new AnimatorSet();
        set
                .play(ObjectAnimator.ofFloat(zoomImageView, View.X,
                        startBounds.left, finalBounds.left))
                .with(ObjectAnimator.ofFloat(zoomImageView, View.Y,
                        startBounds.top, finalBounds.top))
                .with(ObjectAnimator.ofFloat(zoomImageView, View.SCALE_X,
                        zoomScale))
                .with(ObjectAnimator.ofFloat(zoomImageView,
                        View.SCALE_Y, zoomScale));
        set.setDuration(animDuration);
        set.setInterpolator(new DecelerateInterpolator());
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                rootLayout.removeView(zoomImageView);

                onFinish.onResult();
            }

            @Override
            public void onAnimationCancel(Animator animation) {}
        });

        // The overlay fades out as the zoom starts.
        setOverlayVisible(false, true);
        set.start();
    }


    /**
     * Shares the current asset with a caption built from the event name. A video uses its cached
     * MP4 if there is one, otherwise VideoCacheTask fetches it, and it is copied for sharing
     * before the chooser opens. A photo is downloaded on a new thread into app storage and shared
     * through a FileProvider Uri. The progress bar shows until each path ends.
     */
    private void shareCurrentAsset() {
        final Asset currentAsset = assetList.get(currentPosition);
        progressBar.setVisibility(View.VISIBLE);

        final String prefix = "From " + host.getEvent().name + " via Snapgrid";

        if (currentAsset.type == 2) {
            long assetId = currentAsset.id;

            final Uri uriToCopy = GifCache.getInstance().getMediaUri(context, assetId, GifCache.MediaType.MP4);

            if (uriToCopy == null) {

                String videoUrl = AppUtils.getVideoUrl(currentAsset.id, currentAsset.width, currentAsset.height, currentAsset.mediaKey, false);

                VideoCacheTask videoCacheTask = new VideoCacheTask(context, videoUrl, currentAsset.id, new UriCallback() {
                    @Override
                    public void onUriReady(Uri uri) {
                        Uri copiedUri = SharingUtils.copyVideoForSharing(context, uri, currentAsset);

                        shareAsset("video/*", prefix, copiedUri, currentAsset);
                        progressBar.setVisibility(View.GONE);
                    }
                }, new ErrorCallback() {
                    @Override
                    public void onError(Exception exception) {
                        Log.d("Utils", "Failed to load video due to error: " + exception.getLocalizedMessage());
                        Toast.makeText(context, context.getString(R.string.general_api_err), Toast.LENGTH_LONG).show();

                        progressBar.setVisibility(View.GONE);
                    }
                });

                // The thread pool lets this task run alongside other AsyncTasks instead of waiting
                // behind them on the serial executor.
                videoCacheTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                Uri copiedUri = SharingUtils.copyVideoForSharing(context, uriToCopy, currentAsset);

                shareAsset("video/*", prefix, copiedUri, currentAsset);
                progressBar.setVisibility(View.INVISIBLE);
            }

        } else {
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    // Downloads from the "veri-images" bucket under the key that
                    // AppUtils.getMediaFileName derives from the asset.
                    host.getStorage().download("veri-images", AppUtils.getMediaFileName(currentAsset), new CloudStorage.DownloadCallback() {
                        @Override
                        public void onRetry() {

                        }

                        @Override
                        public void onSuccess(InputStream inputStream) {
                            // The name depends only on the asset id, so sharing the same photo
                            // again reuses the same path.
                            final File shareFile = new File(context.getFilesDir(), "veri_share_" + currentAsset.id + ".jpg");

                            try {
                                // createNewFile returns false and keeps an existing file with the
                                // same name.
                                shareFile.createNewFile();
                                AppUtils.copyStreamToFile(inputStream, shareFile);
                                progressBar.post(new Runnable() {
                                    @Override
                                    public void run() {

                                        if (shareFile.exists()) {
                                            // Other apps get a content Uri from the configured
                                            // FileProvider authority instead of a raw file path.
                                            Uri uri = FileProvider.getUriForFile(context, context.getString(R.string.file_provider_authority), shareFile);
                                            VeriLog.logInfo(tag, "uri for shared image: " + uri);
                                            shareAsset("image/jpeg", prefix, uri, currentAsset);

                                        } else {
                                            VeriLog.logError(tag, "share file doesn't exist!");
                                            Toast.makeText(context, context.getString(R.string.general_api_err), Toast.LENGTH_SHORT).show();
                                        }

                                        progressBar.setVisibility(View.INVISIBLE);
                                    }
                                });
                            } catch (IOException e) {
                                VeriLog.logError(tag, "error creating file: " + e);
                                showShareError();
                            }
                        }

                        @Override
                        public void onError(String errorMessage) {
                            VeriLog.logError(tag, "error downloading from s3: " + errorMessage);
                            showShareError();
                        }
                    });
                }
            };

            new Thread(task).start();
        }
    }

    /**
     * Tracks the download and starts it on the AsyncTask pool. Type 1 is saved to the gallery as a
     * photo and type 2 as a video, and any other type is skipped. The review-prompt count goes up
     * at once, not when the download succeeds. For event "Gala", id 42 and type 2, the file name
     * is "Gala_42.mp4".
     */
    private void downloadCurrentAsset() {
        final Asset asset = assetList.get(currentPosition);

        trackAssetEvent(asset, "download");
        Toast.makeText(context, "Saving...", Toast.LENGTH_LONG).show();
        VeriLog.logInfo(tag, "downloading single asset...");

        AsyncTask<Void, String, Void> task = new AsyncTask<Void, String, Void>() {

            @Override
            protected Void doInBackground(Void... voids) {
                final StringBuilder filenameBuilder = new StringBuilder(host.getEvent().name + "_" + asset.id);
                String mediaKey = AppUtils.getMediaFileName(asset);

                if (asset.type == 1) {
                    filenameBuilder.append(".jpg");
                } else if (asset.type == 2) {
                    filenameBuilder.append(".mp4");
                }

                host.getStorage().download("veri-images", mediaKey, new CloudStorage.DownloadCallback() {
                    @Override
                    public void onRetry() {
                        VeriLog.logInfo(tag, "credentials updated");
                    }

                    @Override
                    public void onSuccess(InputStream inputStream) {
                        if (asset.type == 1) {
                            AppUtils.saveImageToGallery(context, inputStream, asset.timestamp, filenameBuilder.toString());
                        } else if (asset.type == 2) {
                            AppUtils.saveVideoToGallery(context, inputStream, asset.timestamp, filenameBuilder.toString());
                        } else {
                            VeriLog.logInfo(tag, "not handling download of reply at this time");
                        }

                        rootLayout.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(context, "Finished Downloading!", Toast.LENGTH_LONG).show();
                            }
                        });

                    }

                    @Override
                    public void onError(String errorMessage) {
                        VeriLog.logError(tag, "error downloading asset: " + errorMessage);
                        rootLayout.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(context, "Error Downloading", Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                });
                // Returns as soon as the download starts, so the callbacks and toasts can come
                // after the task has finished.
                return null;
            }
        };

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        AssetCacheEntry entry = host.getSession().getEventReviewState(context, host.getEvent().id);

        if (entry != null) {
            entry.downloadCount ++;

            if (isPromptDue(entry)) {
                // Like the like counter, the prompt needs more than one download once isPromptDue
                // holds.
                if (entry.downloadCount > 1) {
                    entry.rateShown = true;
                    host.onLimitReached();
                }
            }

            host.getSession().saveEventReviewState(context, entry);
        }

    }




    /**
     * Showing makes both layouts visible, and fades in only when animate is true. Hiding makes
     * only the decorations invisible unless animate is true, which also hides the fadeable layout
     * and fades it out. Without animation, the fadeable layout stays as it was.
     */
    public void setOverlayVisible(boolean visible, boolean animate) {
        if (visible) {
            decorationsLayout.setVisibility(View.VISIBLE);

            fadeableLayout.setVisibility(View.VISIBLE);

            overlayAlpha = 0.0f;

            if (!animate) {
                return;
            }

            Animation animation = AnimationUtils.loadAnimation(context, R.anim.asset_viewer_fadein);
            fadeableLayout.startAnimation(animation);

        } else {
            decorationsLayout.setVisibility(View.INVISIBLE);

            overlayAlpha = 1.0f;

            if (!animate) {
                return;
            }

            fadeableLayout.setVisibility(View.INVISIBLE);
            Animation animation = AnimationUtils.loadAnimation(context, R.anim.asset_viewer_fadeout);

            fadeableLayout.startAnimation(animation);
        }
    }

    /**
     * onDurationReady makes the video controls visible again.
     */
    public void hideVideoExtras() {
        videoExtrasLayout.setVisibility(View.INVISIBLE);
    }

    /**
     * Closes only when there is a current page and it isn't blocking paging, so a swipe during an
     * interaction on the page is ignored.
     */
    @Override
    public void onSwipeClose() {
        if (pagerAdapter.getCurrentPage() != null && !pagerAdapter.getCurrentPage().isBlockingPaging()) {
            closeViewer();
        }
    }
    /**
     * A tap toggles the overlay and the host chrome together, based on whether the decorations are
     * visible. A tap on a video player also re-applies its volume.
     */
    @Override
    public void onClick(View v) {
        if (decorationsLayout.getVisibility() == View.VISIBLE) {
            setOverlayVisible(false, false);
            host.setChromeVisible(false);
        } else {
            setOverlayVisible(true, false);
            host.setChromeVisible(true);
        }

        if (v instanceof AssetViewerVideoPlayer) {
            ((AssetViewerVideoPlayer) v).applyVolume();
        }
    }

    /**
     * Updates currentPosition and binds each selected page. While scrolling it chooses the blurred
     * background for the page the user is heading to.
     */
    private class PageChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageSelected(int position) {
            // The previous position lets bindPosition tell next from previous for analytics.
            int lastPosition = currentPosition;

            currentPosition = position;

            Log.i(tag, "onPageSelected: " + position);
            bindPosition(position, lastPosition);
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // Example: position 3 with offset 0.7 targets page 4, and with offset 0.3 it stays on
            // 3.
            int index = computePageIndex(position, positionOffset);

            // The bounds check covers position+1 past the last page.
            if (index != prefetchPosition && !assetList.isEmpty() && index < assetList.size()) {
                final Asset nextAsset = assetList.get(index);

                final BitmapDrawable cached = blurCache.get(nextAsset.id);

                prefetchPosition = index;

                // A photo with no blur yet waits for onImageLoaded. Otherwise the cached blur is
                // shown, and null, as for an uncached video, clears the background.
                if (nextAsset.type == 1 && cached == null) {
                    pendingFocus = true;
                    pendingFocusPosition = index;
                } else {

                    imageSwitcher.post(new Runnable() {
                        @Override
                        public void run() {
                            imageSwitcher.setImageDrawable(cached);
                        }
                    });
                }
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {}
    }

    /**
     * Tells the host about every focused position except the one the viewer opened at. Before
     * Lollipop, a video asset instead gets a dialog with a web gallery link built from the event
     * id.
     */
    public void onItemFocused(int position) {
        if (position != initialPosition) {
            host.onItemFocused(position);
        }

        Log.i(tag, "itemFocused: " + position);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            if (assetList.get(position).type == 2) {
                String url = "https://gallery.example/gallery/" + host.getEvent().id;
                TextView textView = new TextView(context);
                textView.setPadding(30, 30, 30, 30);
                SpannableString s = new SpannableString("We're sorry but your Android operating system doesn't support video streaming. To view videos, download the video or visit the web gallery from your computer: " + url);
                Linkify.addLinks(s, Linkify.WEB_URLS);
                textView.setText(s);
                textView.setMovementMethod(LinkMovementMethod.getInstance());
                new AlertDialog.Builder(context).setView(textView).setCancelable(true).show();
            }
        }
    }

    /**
     * Updates the seek bar and formats elapsed and remaining time as minutes:seconds. Example:
     * 75,500 ms of 200,000 shows "1:15" elapsed and "2:04" left. Minutes wrap at 60, so 3,700 s
     * shows "1:40". The text is set through post on each view.
     */
    public void onPlaybackProgress(int progressInMillis, int durationInMillis) {
        if (!seeking) {
            seekBar.setProgress(progressInMillis);

            int totalSecsCurrent = progressInMillis / 1000;

            int secondsCurrent = totalSecsCurrent % 60;
            int minutesCurrent = (totalSecsCurrent / 60) % 60;
            String currentTimeTextString = String.format("%d:%02d", minutesCurrent, secondsCurrent);

            currentTimeText.post(new Runnable() {
                @Override
                public void run() {
                    currentTimeText.setText(currentTimeTextString);
                }
            });

            int remainingTime = durationInMillis - progressInMillis;


            int remainingTotalSecs = remainingTime / 1000;
            int secondsMax = remainingTotalSecs % 60;
            int minutesMax = (remainingTotalSecs / 60) % 60;

            String maxTimeTextString = String.format("%d:%02d", minutesMax, secondsMax);

            maxTimeText.post(new Runnable() {
                @Override
                public void run() {
                    maxTimeText.setText(maxTimeTextString);
                }
            });
        }
    }

    /**
     * Sets the seek bar's max in ms and makes the video controls visible. If the server details
     * show neither full resolution nor processing is done, it hides the uploading label when the
     * player's length in seconds reaches the server duration and shows it otherwise. It skips this
     * check when the details have not arrived.
     */
    public void onDurationReady(int durationInMillis) {
        seekBar.setMax(durationInMillis);

        final Asset asset = assetList.get(currentPosition);
        AssetWrapper assetWrapper = assetDetailsMap.get(asset.id);

        int videoLengthFromMediaPlayer = durationInMillis / 1000;
        if (assetWrapper != null) {
            VeriLog.logInfo(tag, "duration from player: " + videoLengthFromMediaPlayer + ", duration from server: " + assetWrapper.asset.duration + ", hi res avail? " + assetWrapper.asset.hiResAvailable);
            if (!assetWrapper.asset.hiResAvailable && !assetWrapper.asset.processed) { //If hires not yet available
                VeriLog.logInfo(tag, "hi res not avail");
                if (videoLengthFromMediaPlayer >= assetWrapper.asset.duration) { //If playing full-length video
                    VeriLog.logInfo(tag, "found full length vid");
                    videoUploadingView.setVisibility(View.GONE);
                } else {
                    VeriLog.logInfo(tag, "video is not full lenght or full res, showing normal upload icon");
                    videoUploadingView.setVisibility(View.VISIBLE);
                }
            } else {
                VeriLog.logInfo(tag, "hi res avail");
            }
        }

        videoExtrasLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Copies the list, so later changes to the caller's list don't reach the viewer. The adapter
     * shares the same details map.
     */
    public void updateAssetList(List<Asset> assets, LruCache<Long, Drawable> imageCache) {
        VeriLog.logInfo(tag, "updating asset list for asset viewer, size: " + assets.size());

        assetList = new ArrayList<>(assets);

        pagerAdapter.setData(assetList, assetDetailsMap, imageCache);
    }

    /**
     * Hides the pager, clears the decorations through the -1 values, hides the overlay without
     * animation, resets the adapter and clears the background.
     */
    public void resetViewer() {
        viewPager.setVisibility(View.INVISIBLE);
        setDecorations(-1, "", -1, false, false);
        setOverlayVisible(false, false);
        pagerAdapter.reset();
        imageSwitcher.setImageDrawable(null);
    }

    /**
     * With a drawable, it fades the overlay in and zooms before opening the asset. Without one, it
     * shows the overlay and opens at once.
     */
    public void openFromTransition(final List<Asset> assets, final int position, final LruCache<Long, Drawable> imageCache, Rect startBounds, final Drawable assetDrawable, Rect finalBounds, Point globalOffset) {
        Log.i(tag, "init at pos: " + position +", list size: " + assets.size() + ", startBounds: " + startBounds + ", finishBounds: " + finalBounds);

        Callback onAnimFinished = new Callback() {
            @Override
            public void onResult(Object... args) {
                openAssetAt(assets, position, imageCache);
            }
        };

        if (assetDrawable != null) {
            Log.i(tag, "zooming!");
            setOverlayVisible(true, true);
            animateZoomIn(startBounds, assetDrawable, finalBounds, globalOffset, onAnimFinished);
        } else {
            Log.i(tag, "skipping zoom, doing post zoom block");
            setOverlayVisible(true, false);
            onAnimFinished.onResult();
        }

    }

    /**
     * A photo target gets pendingFocus so its blur appears when its image loads. The pager jumps
     * to the position without animation and is then shown.
     */
    private void openAssetAt(List<Asset> assets, int position, LruCache<Long, Drawable> imageCache) {
        if (assets.get(position).type == 1) {
            pendingFocus = true;
            pendingFocusPosition = position;
        }


        assetList = new ArrayList<>(assets);
        pagerAdapter.setData(assetList, assetDetailsMap, imageCache);

        viewPager.setCurrentItem(position, false);
        viewPager.setVisibility(View.VISIBLE);
        // initialPosition is updated first, so bindPosition's onItemFocused doesn't report the
        // opening position.
        initialPosition = position;
        bindPosition(position, -1);
        currentPosition = position;

        // Clearing first means repeated opens don't stack listeners. It also removes every other
        // page listener on the pager.
        viewPager.clearOnPageChangeListeners();
        viewPager.addOnPageChangeListener(pageChangeListener);
    }
    /**
     * Picks the page more than half on screen: the next one once the offset reaches 0.5.
     */
    private int computePageIndex(int position, float positionOffset) {
        return (positionOffset < 0.5)? position: position+1;
    }

    /**
     * Rebinds the current page with -2, so no analytics event is sent, and refreshes the adapter.
     * It does nothing when the list is empty.
     */
    public void resumeAssets() {
        if (!assetList.isEmpty()) {
            viewPager.setCurrentItem(currentPosition, false);
            viewPager.setVisibility(View.VISIBLE);
            bindPosition(currentPosition, -2);
            pagerAdapter.refresh();
        }
    }

    /**
     * A count of 0 hides the pill and any other count shows it. The text is set either way.
     */
    private void updateLikesCount(int count) {
        if (likesPill.getVisibility() != View.VISIBLE) {
            likesPill.setVisibility(View.VISIBLE);
        }
        if (count == 0) {
            if (likesPill.getVisibility() != View.GONE) {
                likesPill.setVisibility(View.GONE);
            }
        }

        likesTextView.setText(count + "");
    }

    /**
     * A lastPosition of -2 only fills the views, -1 records "open", and otherwise the direction
     * gives "view next" or "view previous". Equal positions send no event. The event goes out 500
     * ms later on a new thread. Both detail requests run, each success stores its wrapper and
     * updates the overlay, so the later reply wins. Errors are ignored.
     */
    private void bindPosition (final int position, int lastPosition) {
        final Asset asset = assetList.get(position);

        onItemFocused(position);

        boolean isOwner = asset.userId == host.getSession().getAccount().id;
        boolean isAdmin = host.getEvent().isManager();

        String eventString = null;

        if (lastPosition == -2) {
            //populate only
        } else if (lastPosition == -1) {
            //initial open
            eventString = "open";
        } else if (position > lastPosition) {
            //pressed next
            eventString = "view next";
        } else if (position < lastPosition) {
            //pressed previous
            eventString = "view previous";
        }

        if (eventString != null) {
            final String finalEventString = eventString;
            // The 500 ms delay and the separate thread keep analytics work off the UI thread
            // during paging.
            rootLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            trackAssetEvent(asset, finalEventString);
                        }
                    };

                    new Thread(runnable).start();
                }
            }, 500);
        }

        Log.i(tag, "populating position " + position + ", id: " + asset.id + ", w/h: " + asset.width + "," + asset.height + ", likes: " + asset.likeCount);
        setDecorations(asset.userId, asset.userName, asset.timestamp, isOwner, isAdmin);


        dataManager.getDataRepo().getAsset(asset.id, new com.evlarix.veri.api.Callback<AssetWrapper>() {
            @Override
            public void onSuccess(AssetWrapper result, Object... tag) {
                assetDetailsMap.put(result.asset.id, result);
                // The list copy takes the server count, so the expand-extras check uses it.
                asset.likeCount = result.asset.likeCount;

                Asset wrapperAsset = result.asset;

                // The processed flag comes from the list's asset, not from the server response.
                updateAssetInfo(wrapperAsset.width, wrapperAsset.height, result.asset.likeCount, result.asset.liked, wrapperAsset.type, result.asset.hiResAvailable, asset.processed);
            }

            @Override
            public void onError(String errorMessage) {

            }
        });

        dataManager.getDataRepo().getAssetDetails(asset.id, new com.evlarix.veri.api.Callback<AssetWrapper>() {
            @Override
            public void onSuccess(AssetWrapper result, Object... tag) {
                assetDetailsMap.put(result.asset.id, result);
                asset.likeCount = result.asset.likeCount;

                Asset wrapperAsset = result.asset;

                updateAssetInfo(wrapperAsset.width, wrapperAsset.height, result.asset.likeCount, result.asset.liked, wrapperAsset.type, result.asset.hiResAvailable, asset.processed);
            }

            @Override
            public void onError(String errorMessage) {

            }
        });
    }
}
