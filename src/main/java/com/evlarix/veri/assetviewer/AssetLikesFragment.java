/*
 * Shows the users who liked one media item. onAttach keeps the context, and onCreateView inflates
 * the layout, wires the exit button and pushes the top bar below the status bar. If setAsset ran
 * before the view was created, onCreateView then calls loadLikes, which shows the progress bar and
 * asks the asset API for that item's likes. LikesLoadCallback later fills the list adapter and the
 * title through this fragment's package-visible fields. Because loadLikes reads context, onAttach
 * must come before it.
 */
package com.evlarix.veri.assetviewer;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.evlarix.veri.R;
import com.evlarix.veri.VeriApplication;
import com.evlarix.veri.model.MediaItem;

public class AssetLikesFragment extends Fragment {
    ListView usersListView;
    LikesListAdapter likesAdapter;
    View progressBar;
    TextView assetStatsTitleView;
    ImageButton exitButton;
    private View rootView;

    final String TAG = AssetLikesFragment.class.getSimpleName();

    MediaItem asset;

    Context context;

    private void loadLikes(MediaItem mediaItem) {
        progressBar.setVisibility(View.VISIBLE);
        // The title view is looked up here and not in onCreateView, so LikesLoadCallback can only
        // set the title after loadLikes has run.
        assetStatsTitleView = rootView.findViewById(R.id.asset_stats_title_text_view);
        ((VeriApplication) context.getApplicationContext()).getServiceLocator().getAssetApi().getAssetLikes(mediaItem.mediaId, new LikesLoadCallback(this, mediaItem));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = LayoutInflater.from(getActivity()).inflate(R.layout.asset_extra_info_layout, null);
        usersListView = rootView.findViewById(R.id.users_list_view);
        progressBar = rootView.findViewById(R.id.progress_bar);

        exitButton = rootView.findViewById(R.id.asset_extras_exit_button);
        exitButton.setOnClickListener(new LikesExitClickListener(this));

        View topBarLayout = rootView.findViewById(R.id.top_bar_layout);
        RelativeLayout.LayoutParams topBarParams = (RelativeLayout.LayoutParams) topBarLayout.getLayoutParams();
        topBarParams.topMargin = VeriApplication.statusBarHeight;

        // Likes are fetched again every time the view is created, when an asset is set.
        if (asset != null) {
            loadLikes(asset);
        }
        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    public void setAsset(MediaItem asset) {
        this.asset = asset;
    }
}
