/*
 * Shows notifications in a pull-to-refresh list that loads more entries as the user scrolls.
 * onCreateView builds the list, adapter and refresh layout, then calls refresh, which clears the
 * list and requests the first page with FirstPageCallback. onScroll asks for later pages through
 * loadPage with NextPageCallback once the list nears its end. The swipe layout's refreshing state
 * serves as the in-flight guard, so scroll-triggered requests wait while it is on, and allowPaging
 * stops paging after an empty page. NotificationAdapter draws rows through cached ViewHolders
 * whose click handlers open an asset viewer or a guest list.
 */
package com.evlarix.veri.homefeed.framework;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.evlarix.veri.CrashlyticLifecycleListener;
import com.evlarix.veri.VeriLog;
import com.evlarix.veri.R;
import com.evlarix.veri.AppUtils;
import com.evlarix.veri.VeriApplication;
import com.evlarix.veri.PlatformUtils;
import com.evlarix.veri.PlatformUtilsImpl;
import com.evlarix.veri.guestlist.framework.GuestListActivity;
import com.evlarix.veri.model.AssetShare;
import com.evlarix.veri.misc.SingleAssetViewActivity;
import com.evlarix.veri.misc.BitmapUtils;
import com.evlarix.veri.photosfeed.GifLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class NotificationsFragment extends Fragment
        implements SwipeRefreshLayout.OnRefreshListener,
                   AbsListView.OnScrollListener {

    final String logTag = NotificationsFragment.class.getSimpleName();

    /**
     * Host activity, set in onCreateView; it supplies the data repository and layout inflater and
     * serves as context for images and intents.
     */
    HomeActivity homeActivity;
    /**
     * Captured once in onCreateView and used to format each row's relative time.
     */
    TimeZone timeZone;
    PlatformUtils assetLoader;
    /**
     * Backing list of the adapter: created empty in onCreateView, cleared by refresh, replaced by
     * FirstPageCallback and appended to by NextPageCallback.
     */
    List<AssetShare> notifications;
    NotificationAdapter adapter;

    SwipeRefreshLayout refreshLayout;

    /**
     * Cleared by NextPageCallback when a page comes back empty, and set again by refresh.
     */
    boolean allowPaging = true;

    /**
     * Number of notifications asked for per request, for the first page and later pages alike.
     */
    final int pageSize = 16;

    /**
     * onScroll passes the id of the last loaded notification as the offset, while refresh asks for
     * offset 0 directly.
     */
    private void loadPage(long offset) {
        homeActivity.getComponents().getDataRepo().fetchNotifications(offset, pageSize, new NextPageCallback(this));
    }

    /**
     * Each new row gets its own GifLoader on the shared AsyncTask thread pool and one click
     * handler. The handler reads holder.item at click time, so it acts on whatever notification
     * getView last bound to the recycled row.
     */
    private ViewHolder createViewHolder(View v) {
        final ViewHolder holder = new ViewHolder();
        holder.imageLoader = new GifLoader(AsyncTask.THREAD_POOL_EXECUTOR);
        holder.titleView = v.findViewById(R.id.text_1);
        holder.subtitleView = v.findViewById(R.id.text_2);
        holder.avatarView = v.findViewById(R.id.avatar_view);
        holder.thumbnailView = v.findViewById(R.id.thumbnail_view);
        holder.gifView = v.findViewById(R.id.gif_preview);
        v.setOnClickListener(view -> {
            // A notification with an asset opens the asset viewer; without one, only type 125 does
            // anything, opening the guest list for its event.
            if (holder.item.assetId > 0) {
                // A fresh, unattached ImageView is the fallback for asset types other than 1 and
                // 2; its thumbnail stays null, so no zoom rectangle is sent.
                ImageView thumbnailView = new ImageView(homeActivity);
                Bitmap thumbnail = null;
                switch(holder.item.assetType) {
                    case 1: //image asset type
                        thumbnailView = holder.thumbnailView;
                        BitmapDrawable bd = (BitmapDrawable)thumbnailView.getDrawable();
                        if (bd != null) {
                            thumbnail = bd.getBitmap();
                        }
                        break;
                    case 2: //gif asset type
                        thumbnailView = holder.gifView;
                        // For GIFs, the frame currently shown is taken as the thumbnail bitmap.
                        GifDrawable gd = (GifDrawable)thumbnailView.getDrawable();
                        if (gd != null) {
                            thumbnail = gd.getCurrentFrame();
                        }
                        break;
                }
                final Intent assetIntent = new Intent(homeActivity, SingleAssetViewActivity.class);
                assetIntent.putExtra("key_asset_id", holder.item.assetId);
                assetIntent.putExtra("key_event_id", holder.item.eventId);
                // Only with a thumbnail does the intent get a start rectangle, the view's
                // on-screen bounds as left, top, right, bottom; for example, a 100x100 view at
                // (20, 300) gives {20, 300, 120, 400}. The bitmap is written as JPEG at quality
                // 100 to thumb_av in the app's files directory before the activity starts.
                if (thumbnail != null) {
                    final Rect bounds = new Rect();
                    thumbnailView.getGlobalVisibleRect(bounds);
                    final int[] parts = new int[]{
                            bounds.left,
                            bounds.top,
                            bounds.right,
                            bounds.bottom
                    };
                    BitmapUtils.saveBitmap(new File(homeActivity.getFilesDir(), "thumb_av"), thumbnail, 100, Bitmap.CompressFormat.JPEG, false);
                    assetIntent.putExtra("key_zoom_rect_start", parts);
                }
                startActivity(assetIntent);
            } else if (holder.item.type == 125) {
                final Intent guestListIntent = new Intent(getContext(), GuestListActivity.class);
                guestListIntent.putExtra("key_event_id", holder.item.eventId);
                guestListIntent.putExtra("key_source", "notifications");
                getContext().startActivity(guestListIntent);
            }
        });
        return holder;
    }

    /**
     * Starts over from the first page: shows the spinner, empties and redraws the list so stale
     * rows vanish at once, re-enables paging and requests offset 0. Turning the spinner on first
     * keeps onScroll from starting a page request while the first page is loading.
     */
    private void refresh() {
        refreshLayout.setRefreshing(true);
        notifications.clear();
        adapter.notifyDataSetChanged();
        allowPaging = true;
        homeActivity.getComponents().getDataRepo().fetchNotifications(0L, pageSize, new FirstPageCallback(this));
    }

    @Override public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {

        final View v = inflater.inflate(R.layout.notifications_layout, null);
        // homeActivity must be set before refresh, which reaches the data repository through it.
        homeActivity = (HomeActivity) getActivity();
        timeZone = TimeZone.getDefault();
        ListView listView = v.findViewById(R.id.notification_list_view);
        assetLoader = new PlatformUtilsImpl(getContext());

        refreshLayout = v.findViewById(R.id.swipe_layout);
        refreshLayout.setOnRefreshListener(this);
        // The list and adapter must exist before refresh, which clears the list and notifies the
        // adapter.
        notifications = new ArrayList<>();
        adapter = new NotificationAdapter();
        listView.setAdapter(adapter);
        v.findViewById(R.id.notifications_close_button).setOnClickListener(new CloseButtonListener(this));
        // refresh runs before the scroll listener is attached, so any onScroll call that follows
        // finds the spinner on and does not start a second request.
        refresh();
        listView.setOnScrollListener(this);
        return v;
    }

    /**
     * Attaches the CrashlyticLifecycleListener before the superclass onCreate runs.
     */
    @Override public void onCreate(Bundle savedInstanceState) {
        CrashlyticLifecycleListener.attach(this);
        super.onCreate(savedInstanceState);
    }

    @Override public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    /**
     * Called by the swipe layout on a pull-down, and starts over from the first page.
     */
    @Override public void onRefresh() {
        VeriLog.logInfo(logTag, "onRefresh");
        refresh();
    }

    /**
     * Requests a page when paging is allowed, the spinner is off, and the last visible row is
     * within two of the end. For example, with 16 items, first visible 10 and 5 visible, 15 > 14
     * loads the next page; with 4 visible, 14 > 14 fails.
     */
    @Override public void onScroll(
            AbsListView view,
            int firstVisibleItem,
            int visibleItemCount,
            int totalItemCount) {

        if (allowPaging && !refreshLayout.isRefreshing()) {
            if (firstVisibleItem + visibleItemCount > totalItemCount - 2) {
                refreshLayout.setRefreshing(true);
                // An empty list pages from offset 0, the same as the first page.
                long lastId = 0;
                if (!notifications.isEmpty()) {
                    lastId = notifications.get(notifications.size()-1).id;
                }
                loadPage(lastId);
            }
        }
    }

    /**
     * Cached views of one row plus the notification currently bound to it; stored as the row
     * view's tag.
     */
    class ViewHolder {
        GifLoader imageLoader;
        public TextView titleView;
        public TextView subtitleView;
        public ImageView avatarView;
        public ImageView thumbnailView;
        GifImageView gifView;
        AssetShare item;
    }

    /**
     * Reads straight from the fragment's notifications list, so every change to that list needs a
     * following notifyDataSetChanged, as refresh and the page callbacks do.
     */
    class NotificationAdapter extends BaseAdapter {
        @Override public int getCount() {
            return notifications.size();
        }

        @Override public Object getItem(int position) {
            return notifications.get(position);
        }

        @Override public long getItemId(int position) {
            return 0;
        }

        @Override public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            // A recycled row keeps its holder and click handler; only new rows are inflated and
            // given them.
            if (row == null) {
                row = homeActivity.getLayoutInflater().inflate(R.layout.notification_list_row, null);
                row.setTag(createViewHolder(row));
            }
            final ViewHolder holder = (ViewHolder) row.getTag();
            final AssetShare item = notifications.get(position);
            holder.item = item;
            holder.titleView.setText(item.text);
            // Timestamps are in seconds and are multiplied by 1000 for milliseconds, for example
            // 90 becomes 90000.
            holder.subtitleView.setText(AppUtils.formatRelativeTime(timeZone, item.timestamp * 1000L));
            // Types 1, 2 and 125 show the friend's avatar and possibly an asset preview, and types
            // 225 and 200 show the notification logo. Any other type leaves the row's images as
            // the recycled row last had them.
            switch (item.type) {
                case 2:
                case 1:
                case 125:
                    // The avatar is requested at 100x100, with the default avatar as placeholder
                    // while it loads.
                    final String profileUrl = AppUtils.getAvatarUrl(item.friendId, 100, 100);
                    final RequestCreator builder = Picasso.with(homeActivity).load(profileUrl);
                    builder.placeholder(R.drawable.default_avatar);
                    builder.fit();
                    builder.centerCrop();
                    builder.into(holder.avatarView);
                    // Both previews are hidden first so a recycled row never shows an earlier
                    // item's image; the asset branch below reveals only the one it loads.
                    holder.thumbnailView.setVisibility(View.INVISIBLE);
                    holder.gifView.setVisibility(View.INVISIBLE);
                    if (item.assetId > 0) {
                        switch(item.assetType) {
                            case 1: //image asset type
                                String thumbnailUrl = AppUtils.getImageUrl(item.assetId, item.s3Path, 100, 100);
                                RequestCreator thumbnailBuilder = Picasso.with(homeActivity).load(thumbnailUrl);
                                thumbnailBuilder.fit();
                                thumbnailBuilder.centerCrop();
                                thumbnailBuilder.into(holder.thumbnailView);
                                holder.thumbnailView.setVisibility(View.VISIBLE);
                                break;
                            case 2: //gif asset type
                                holder.gifView.setVisibility(View.VISIBLE);
                                holder.thumbnailView.setVisibility(View.INVISIBLE);
                                // The GIF arrives later through GifLoadCallback into this holder's
                                // gifView, with EmptyGifCallback as the second callback and
                                // VeriApplication.thumbnailSize as the size.
                                holder.imageLoader.loadGif(getActivity(), item.assetId, VeriApplication.thumbnailSize, item.s3Path, new GifLoadCallback(this, holder), new EmptyGifCallback(this));
                                break;
                        }
                    }
                    break;
                case 225:
                case 200:
                    final RequestCreator b = Picasso.with(homeActivity).load(R.drawable.notification_logo);
                    b.centerCrop();
                    b.fit();
                    b.into(holder.avatarView);
                    holder.gifView.setVisibility(View.INVISIBLE);
                    holder.thumbnailView.setVisibility(View.INVISIBLE);
            }
            return row;
        }
    }
}
