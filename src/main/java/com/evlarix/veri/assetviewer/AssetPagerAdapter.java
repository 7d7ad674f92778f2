/*
 * Feeds a ViewPager with one page per asset. instantiateItem builds an ImagePage or VideoPage and
 * binds it to the asset, its optional response and the shared thumbnail cache; destroyItem removes
 * and releases it. setPrimaryItem tracks the selected page in currentPage: it pauses the previous
 * page, resumes the new one and sets or clears keep-screen-on for video. Pages report loaded
 * images, video duration and playback progress back to the fragment. setData must run before any
 * page is built, because binding reads the cache. setData, reset and refresh each rebuild every
 * page, since getItemPosition returns POSITION_NONE.
 */
package com.evlarix.veri.assetviewer;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;
import android.util.LruCache;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.PagerAdapter;

import com.squareup.picasso.Picasso;
import com.evlarix.veri.AppUtils;
import com.evlarix.veri.R;
import com.evlarix.veri.VeriApplication;
import com.evlarix.veri.VeriLog;
import com.evlarix.veri.api.dto.AssetWrapper;
import com.evlarix.veri.model.Asset;
import com.evlarix.veri.misc.AspectRatio;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AssetPagerAdapter extends PagerAdapter {
    private String TAG = getClass().getSimpleName();

    /**
     * Gates player.resume in VideoPage, both when a video page is selected and when its player
     * becomes ready.
     */
    boolean canAutoPlayVideo = false;

    /**
     * The page last made primary. It is compared by identity to detect a change of selection, and
     * it is null before the first selection and after reset.
     */
    AssetPage currentPage;

    Context context;
    AssetViewerFragment fragment;

    /**
     * Assets in page order. Responses and cached thumbnail drawables are both looked up by asset
     * id.
     */
    private List<Asset> items;
    private Map<Long, AssetWrapper> responses;
    LruCache<Long, Drawable> cache;
    Picasso imageLoader;
    View.OnClickListener clickListener;

    /**
     * sizes drives the full-size image URL and the video fit. width is the thumbnail width used to
     * build the thumbnail URL.
     */
    AspectRatio sizes;
    int width;


    public AssetPagerAdapter(Context context, AssetViewerFragment fragment, View.OnClickListener clickListener, AspectRatio sizes){
        this.context = context;
        this.fragment = fragment;
        this.sizes = sizes;
        items = new ArrayList<>();
        responses = new HashMap<>();
        this.imageLoader = Picasso.with(context);
        this.clickListener = clickListener;
        width = VeriApplication.thumbnailSize;
        // Video playback on page selection is only enabled on API 21 and above
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            canAutoPlayVideo = true;
        }
    }

    @Override
    public int getItemPosition(Object object) {
        // Every page is reported as gone, so each notifyDataSetChanged destroys and
        // re-instantiates all pages instead of keeping existing ones.
        return PagerAdapter.POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Asset item = items.get(position);
        // An asset with no stored response binds with null. VideoPage then falls back to the
        // asset's own hiResAvailable.
        AssetWrapper response = responses.containsKey(item.id) ? responses.get(item.id) : null;
        AssetPage page;
        // Type 1 gets an ImagePage; every other type, including 2, gets a VideoPage.
        if (item.type == 1){
            page = new ImagePage();
        } else if (item.type == 2){
            page = new VideoPage();
        } else {
            page = new VideoPage();
        }
        // The page is bound before it is added to the container, so its content loads are already
        // requested when it is attached.
        page.bind(item, response, position);
        Log.i(TAG, "instantiating: " + page + " at " + position);

        container.addView(page);
        return page;
    }

    /**
     * Seeks only when the current page is a video. On an image page or with no current page, the
     * call does nothing.
     */
    public void setVideoPosition(int s){
        if (currentPage != null && currentPage instanceof VideoPage){
            ((VideoPage)currentPage).seekTo(s);
        }
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        Log.i(TAG, "onDestroy item: " + object);
        // After removal, release cancels the page's image load or releases its video player.
        container.removeView((View) object);
        AssetPage page = (AssetPage) object;
        page.release();
    }

    /**
     * Keeps the given list, map and cache references. Binding calls cache.get, so this must run
     * before the pager instantiates any page.
     */
    public void setData(List<Asset> items, Map<Long, AssetWrapper> responses, LruCache<Long, Drawable> cache){
        this.items = items;
        this.responses = responses;
        this.cache = cache;
        notifyDataSetChanged();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Each page view serves as its own key object, as returned by instantiateItem.
        return view == object;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        // The pager may call this repeatedly for the same page. The identity checks make pause and
        // resume run only when the selection actually changes.
        AssetPage p = (AssetPage) object;

        if (currentPage != null && p != currentPage) {
            currentPage.pause();
        }

        if (p != currentPage) {
            currentPage = p;
            p.resume();
            // Keeps the screen on while a video page is selected and clears the flag for image
            // pages. The context must be an Activity for these casts.
            if (p instanceof VideoPage){
                ((Activity)context).getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                ((Activity)context).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }
    }

    public void pauseCurrentPage(){
        if (currentPage != null){
            currentPage.pause();
        }
    }

    public AssetPage getCurrentPage(){
        return currentPage;
    }

    /**
     * Empties the pager when the viewer is hidden; the current page is paused first so a video
     * stops playing.
     */
    public void reset(){
        pauseCurrentPage();
        ((Activity)context).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // With currentPage cleared, later pauseCurrentPage calls do nothing, and the next primary
        // page counts as a new selection and is resumed.
        currentPage = null;
        items = new ArrayList<>();
        responses = new HashMap<>();
        notifyDataSetChanged();
    }

    /**
     * Rebuilds every page (getItemPosition is POSITION_NONE), e.g. with new sizes after a
     * configuration change.
     */
    public void refresh(){
        notifyDataSetChanged();
    }

    /**
     * Loads in two stages: a thumbnail first, then the full-size image once the page is selected.
     * Scrolling inside the zoom view is enabled only after the full-size image arrives.
     */
    private class ImagePage extends AssetPage {
        ScrollablePage zoomView;
        ProgressBar progressBar;

        String fullUrl, thumbUrl;
        /**
         * True between resume and pause, that is, while this is the selected page. It decides
         * whether the full-size load may start.
         */
        boolean attached;
        /**
         * imageLoaded turns true once the thumbnail is shown from the cache, loaded, or has
         * failed. fullResLoaded turns true when the full-size image is in.
         */
        boolean imageLoaded,fullResLoaded;


        public ImagePage(){
            super(context);

            RelativeLayout container = new RelativeLayout(context);
            RelativeLayout.LayoutParams cLP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            container.setLayoutParams(cLP);
            addView(container);


            progressBar = new ProgressBar(context);
            RelativeLayout.LayoutParams progressLP = new RelativeLayout.LayoutParams(AppUtils.dpToPx(75, context), AppUtils.dpToPx(75, context));
            progressLP.addRule(RelativeLayout.CENTER_IN_PARENT);
            progressBar.setLayoutParams(progressLP);
            progressBar.setVisibility(VISIBLE);
            progressBar.setIndeterminateDrawable(getResources().getDrawable(R.drawable.veri_progressbar));
            container.addView(progressBar);

            RelativeLayout.LayoutParams zoomViewLP = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            zoomViewLP.addRule(RelativeLayout.CENTER_IN_PARENT);

            zoomView = new ScrollablePage(context);
            zoomView.setLayoutParams(zoomViewLP);
            zoomView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            zoomView.setMaxZoom(10);
            // Kept off until a full-size load succeeds; both full-size callbacks switch it on.
            zoomView.scrollEnabled = false;
            zoomView.setOnClickListener(clickListener);
            container.addView(zoomView);

        }

        @Override
        public void release() {
            imageLoader.cancelRequest(zoomView);
        }

        @Override
        public void bind(Asset asset, AssetWrapper response, final int position) {
            // The full-size image is requested at the viewer sizes, the thumbnail at the fixed
            // thumbnail width.
            fullUrl = AppUtils.getImageUrl(asset.id, asset.mediaKey, sizes.width, sizes.height);

            // Keeps the asset's aspect ratio at the thumbnail width. For example, an asset 4000
            // wide and 3000 high with width 200 gives 3000/4000*200 = 150.
            int thumbH = (int) ((float) asset.height / asset.width * width);
            thumbUrl = AppUtils.getImageUrl(asset.id, asset.mediaKey, width, thumbH);

            // On a cache hit no thumbnail request is made, and the full-size load is left to
            // resume.
            Drawable d = cache.get(asset.id);

            if (d != null){
                imageLoaded = true;
                zoomView.setImageDrawable(d);
                // The cast requires that the cache holds BitmapDrawables.
                fragment.onImageLoaded(position, zoomView, (BitmapDrawable) d, asset.id);
            } else {
                imageLoaded = false;
                imageLoader
                        .load(thumbUrl)
                        .noFade()
                        .placeholder(R.drawable.blank)
                        .into(zoomView, new com.squareup.picasso.Callback() {

                    @Override
                    public void onSuccess() {
                        progressBar.setVisibility(GONE);
                        imageLoaded = true;
                        // The thumbnail may finish while the page is not selected. In that case
                        // the full-size load waits for resume, because imageLoaded is now true.
                        if (attached) {
                            imageLoader
                                    .load(fullUrl)
                                    .noPlaceholder()
                                    .noFade()
                                    .into(zoomView, new com.squareup.picasso.Callback() {
                                        @Override
                                        public void onSuccess() {
                                            fullResLoaded = true;
                                            zoomView.scrollEnabled = true;
                                        }

                                        @Override
                                        public void onError() {
                                        }
                                    });
                        }
                        // The fragment gets the drawable currently shown, which is the thumbnail
                        // at this point.
                        fragment.onImageLoaded(position, zoomView, (BitmapDrawable) zoomView.getDrawable(), asset.id);
                    }

                    @Override
                    public void onError() {
                        progressBar.setVisibility(GONE);
                        // A failed thumbnail still counts as loaded, so resume will try the
                        // full-size URL. If the page is already selected, resume runs at once.
                        imageLoaded = true;
                        if (attached) {
                            resume();
                        }
                    }
                });
            }

        }

        @Override
        public void pause() {
            // Cancels only after the thumbnail stage. A page that leaves selection keeps loading
            // its thumbnail but drops any pending full-size request.
            attached = false;
            if (imageLoaded) {
                imageLoader.cancelRequest(zoomView);
            }
        }

        @Override
        public void resume() {
            attached = true;
            // Before the thumbnail is in, the thumbnail callback starts the full-size load
            // instead. Once the full-size image is in, it is not requested again.
            if (imageLoaded && !fullResLoaded){
                imageLoader
                        .load(fullUrl)
                        .noPlaceholder()
                        .noFade()
                        .into(zoomView, new com.squareup.picasso.Callback() {
                            @Override
                            public void onSuccess() {
                                fullResLoaded = true;
                                zoomView.scrollEnabled = true;
                            }

                            @Override
                            public void onError() {
                            }
                        });
            }
        }

        @Override
        public boolean isBlockingPaging() {
            // While the image is zoomed, paging is blocked so swipes can pan the image.
            return zoomView.isZoomed();
        }
    }

    /**
     * The thumbnail and progress bar sit under the player, which is added last and so draws on
     * top. The thumbnail is hidden once playback reports a duration.
     */
    private class VideoPage extends AssetPage{
        AssetViewerVideoPlayer player;
        ImageView thumbnail;
        ProgressBar progressBar;

        Asset item;
        int videoHeight,videoWidth;

        /**
         * visible mirrors selection through pause and resume, and decides whether a player that
         * becomes ready should start playing.
         */
        boolean visible, completed;

        public VideoPage(){
            super(context);

            thumbnail = new ImageView(context);
            FrameLayout.LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            lp.gravity = Gravity.CENTER;
            thumbnail.setLayoutParams(lp);
            thumbnail.setScaleType(ImageView.ScaleType.FIT_CENTER);
            addView(thumbnail);

            progressBar = new ProgressBar(context);

            FrameLayout.LayoutParams progressLP = new FrameLayout.LayoutParams(AppUtils.dpToPx(75, context), AppUtils.dpToPx(75, context));
            progressLP.gravity = Gravity.CENTER;
            progressBar.setLayoutParams(progressLP);
            progressBar.setVisibility(VISIBLE);
            progressBar.setIndeterminateDrawable(getResources().getDrawable(R.drawable.veri_progressbar));
            addView(progressBar);

            player = new AssetViewerVideoPlayer(context, null);
            player.setOnClickListener(clickListener);
            LayoutParams playerLP = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            player.setLayoutParams(playerLP);
            addView(player);
        }

        @Override
        public void release() {
            player.release();
        }

        public void seekTo(int time){
            player.setPlayerPosition(time);
        }


        @Override
        public void bind(Asset asset, AssetWrapper response, int position){
            item = asset;

            // Fits the video to the viewer by height when the asset is taller than
            // sizes.aspectRatio, otherwise by width. For example, in portrait with sizes
            // 1080x1920, a 720x1280 asset fitted by height gets ratio 1920/1280 = 1.5, which gives
            // 1920 high and 1080 wide.
            if (((float) asset.height / asset.width) > sizes.aspectRatio){
                // In landscape the roles of sizes.width and sizes.height are swapped.
                int height = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? sizes.width : sizes.height;
                float ratio = (float) height / asset.height;
                videoHeight = height;
                videoWidth = (int) (asset.width * ratio);
            } else {
                int width = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? sizes.height : sizes.width;
                float ratio = (float) width / asset.width;
                videoWidth = width;
                videoHeight = (int) (asset.height * ratio);
            }

            // A stored response, when present, overrides the asset's own hiResAvailable flag.
            boolean fullResAvail = asset.hiResAvailable;

            if (response != null) {
                fullResAvail = response.asset.hiResAvailable;
                VeriLog.logInfo(TAG, "response not null, response.hiRes: " + response.asset.hiResAvailable);
            }

            VeriLog.logInfo(TAG, "fullResAvail: " + fullResAvail);
            player.configure(asset.id, asset.mediaKey, asset.width, asset.height, videoWidth, videoHeight, fullResAvail);
            player.setObserver(new AssetViewerVideoPlayer.PlayerObserver() {
                @Override
                public void onReady() {
                    // Autoplays only if the page is selected when the player becomes ready.
                    // Otherwise resume starts playback later.
                    completed = true;
                    if (visible) {
                        if (canAutoPlayVideo) {
                            player.resume();
                        }
                    }
                }

                @Override
                public void onDurationKnown(int duration) {
                    Log.i(TAG, "video started playing");
                    // The thumbnail is hidden 500 ms after the duration is known, not at once.
                    thumbnail.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            thumbnail.setVisibility(GONE);
                        }
                    }, 500);
                    fragment.onDurationReady(duration);
                }

                @Override
                public void onProgress(int progress, int duration) {
                    fragment.onPlaybackProgress(progress, duration);
                }
            });

            // A cached thumbnail is shown behind the player until playback hides it.
            Drawable d = cache.get(asset.id);
            if (d != null){
                thumbnail.setImageDrawable(d);
                thumbnail.setVisibility(VISIBLE);
            }
        }

        @Override
        public void pause(){
            // Besides pausing the player, this tells the fragment to hide its video-related views.
            visible = false;
            player.pause();
            fragment.hideVideoExtras();
        }

        @Override
        public void resume() {
            visible = true;
            if (canAutoPlayVideo) {
                player.resume();
            }
        }

        @Override
        public boolean isBlockingPaging() {
            // Video pages never block paging.
            return false;
        }

    }


}
