/*
 * List adapter for the users who liked an asset. The constructor reorders the given list in place
 * so that participants with an id below 1 come after all others, keeping the order within each
 * group. getView binds each participant's name and an avatar URL built from its id into a recycled
 * row holder.
 */
package com.evlarix.veri.assetviewer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evlarix.veri.R;
import com.evlarix.veri.Utils;
import com.evlarix.veri.model.Participant;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

public class LikesListAdapter extends BaseAdapter {
    private List<Participant> likers;
    private Context context;
    private LayoutInflater inflater;
    private String TAG = LikesListAdapter.class.getSimpleName();

    LikesListAdapter(Context context, List<Participant> likers) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.likers = likers;

        // sort so "guest" entries go to end
        List<Participant> webParticipants = new ArrayList<>();
        for (Participant p : likers) {
            if (p.id < 1) {
                webParticipants.add(p);
            }
        }
        // removeAll followed by addAll moves those entries to the end; for example, ids [0, 5, -1,
        // 7] become [5, 7, 0, -1]. Because likers is the same list object the caller passed in,
        // the caller's list changes too.
        likers.removeAll(webParticipants);

        // now put web participants at end
        likers.addAll(webParticipants);
    }

    @Override
    public int getCount() {
        return likers.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LikeRowHolder holder;

        View rootView;

        Participant p = likers.get(position);

        // A row is inflated only when no view is offered for recycling; otherwise the holder
        // stored in the recycled view's tag is reused.
        if (convertView == null) {
            holder = new LikeRowHolder();
            rootView = inflater.inflate(R.layout.asset_stat_row, parent, false);

            holder.avatar = rootView.findViewById(R.id.avatar_view);
            holder.name = rootView.findViewById(R.id.name_view);
            holder.heart = rootView.findViewById(R.id.heart_view);

            rootView.setTag(holder);
        } else {
            holder = (LikeRowHolder) convertView.getTag();
            rootView = convertView;
        }

        // The avatar URL is built from the participant id with 100 and 100 and passed on with the
        // default avatar drawable and this row's avatar view.
        holder.name.setText(p.name);
        // TODO: get uri from server
        c.d.a.C.a(context).a(Utils.getAvatarUrl(p.id, 100, 100))
                .a(R.drawable.default_avatar)
                .a(holder.avatar);

        return rootView;
    }

    private class LikeRowHolder {
        public CircleImageView avatar;
        public TextView name;
        public ImageView heart;
    }
}
