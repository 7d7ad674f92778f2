/*
 * Adapter that feeds a ListView with the guests who liked an asset. The constructor reorders the
 * given list in place so that guests with an id below 1 come after all others, keeping the
 * relative order within each group. getView inflates a row or reuses one through the tag-held
 * holder, sets the guest's name, and loads the avatar with Picasso, falling back to a default
 * image on error.
 */
package com.evlarix.veri.assetviewer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.evlarix.veri.AppUtils;
import com.evlarix.veri.R;
import com.evlarix.veri.model.Guest;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

public class LikesAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater inflater;
    private List<Guest> likes;
    private String tag = getClass().getSimpleName();

    LikesAdapter(Context mContext, List<Guest> likeList) {
        this.context = mContext;
        inflater = LayoutInflater.from(mContext);
        // The adapter keeps the caller's list itself, so the reordering below changes both what is
        // shown and the caller's list.
        likes = likeList;

        // move guests without a valid id to the end of the list
        List<Guest> unpopular = new ArrayList<>();

        for (Guest g : likeList) {
            if (g.id < 1) {
                unpopular.add(g);
            }
        }

        // Removing the collected guests and appending them moves them to the end. For example, ids
        // [0, 5, -1, 7] become [5, 7, 0, -1].
        likeList.removeAll(unpopular);

        likeList.addAll(unpopular);
    }

    @Override
    public int getCount() {
        return likes.size();
    }

    @Override
    public Object getItem(int position) {
        // Item lookups return null and id 0; getView reads the list directly by position instead.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LikeViewHolder viewHolder;
        Guest guest = likes.get(position);

        if (convertView == null) {
            viewHolder = new LikeViewHolder();
            convertView = inflater.inflate(R.layout.asset_stat_row, parent, false);
            viewHolder.avatarView = (CircleImageView) convertView.findViewById(R.id.avatar_view);
            viewHolder.nameView = (TextView) convertView.findViewById(R.id.name_view);
            viewHolder.heartView = (ImageView) convertView.findViewById(R.id.heart_view);
            // Keeping the holder in the tag lets recycled rows skip the findViewById calls.
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (LikeViewHolder) convertView.getTag();
        }

        viewHolder.nameView.setText(guest.name);

        // A 100 by 100 avatar URL is built for every guest, including those with an id below 1; a
        // failed load shows default_avatar.
        final String avatarUrl = AppUtils.getAvatarUrl(guest.id, 100, 100);

        Picasso.with(context)
                .load(avatarUrl)
                .error(R.drawable.default_avatar)
                .into(viewHolder.avatarView);

        return convertView;
    }

    private class LikeViewHolder {
        public TextView nameView;
        public CircleImageView avatarView;
        public ImageView heartView;
    }
}
