/*
 * Shows the guests who liked one asset. The host calls setAsset before the view is created.
 * onCreateView then builds the list screen and, if an asset was set, calls loadLikes. loadLikes
 * asks the application's data repository for the likes and, in the callback, fills a LikesAdapter
 * and writes the title from the server's count. The context saved in onAttach is the one used for
 * the repository lookup, the adapter and the toasts.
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
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.evlarix.veri.R;
import com.evlarix.veri.VeriApplication;
import com.evlarix.veri.VeriLog;
import com.evlarix.veri.api.Callback;
import com.evlarix.veri.api.dto.LikesResponse;
import com.evlarix.veri.model.Asset;

import java.util.ArrayList;

public class AssetExtraInfoFragment extends Fragment {
    final String tag = getClass().getSimpleName();
    Asset assetItem;
    Context context;
    View progressBar;
    ImageButton closeButton;
    private ListView usersListView;
    private View rootView;
    private LikesAdapter likesAdapter;
    private TextView titleView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        rootView = LayoutInflater.from(getActivity()).inflate(R.layout.asset_extra_info_layout, null);

        usersListView = rootView.findViewById(R.id.users_list_view);
        progressBar = rootView.findViewById(R.id.progress_bar);

        closeButton = rootView.findViewById(R.id.asset_extras_exit_button);
        // The host activity must implement AssetViewerFragment.AssetViewerHost, or this cast
        // throws ClassCastException when the button is tapped.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((AssetViewerFragment.AssetViewerHost) getActivity()).hideExtras();
            }
        });

        View topBar = rootView.findViewById(R.id.top_bar_layout);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) topBar.getLayoutParams();
        // The params object is changed in place before the view is attached, so the first layout
        // already places the top bar below the status bar.
        lp.topMargin = VeriApplication.statusBarHeight;

        // Loading happens only here, so an asset passed to setAsset after the view exists is
        // stored but not fetched.
        if (assetItem != null) {
            loadLikes(assetItem);
        }

        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        this.context = context;
    }

    public void setAsset(Asset asset) {
        assetItem = asset;
    }

    private void loadLikes(Asset asset) {
        progressBar.setVisibility(View.VISIBLE);

        titleView = rootView.findViewById(R.id.asset_stats_title_text_view);

        VeriApplication app = (VeriApplication) context.getApplicationContext();
        app.getComponents().getDataRepo().getAssetLikes(asset.id, new Callback<LikesResponse>() {
            @Override
            public void onSuccess(LikesResponse response, Object... params) {
                progressBar.setVisibility(View.INVISIBLE);
                // A null list becomes an empty one, so the adapter's size and iteration calls
                // still work and the screen shows no rows.
                if (response.likes == null) {
                    response.likes = new ArrayList<>();
                }

                VeriLog.logInfo(tag, "server returned " + response.likes + " likes for asset: " + asset.id + ", likes_count: " + response.likesCount);

                likesAdapter = new LikesAdapter(context, response.likes);
                usersListView.setAdapter(likesAdapter);
                likesAdapter.notifyDataSetChanged();

                String likeTitle = "Guests";
                // The title uses the server's likesCount, not the size of the list. A count of 1
                // gives "Liked by 1 Guest"; 0 or 5 give "Guests".
                if (response.likesCount == 1) {
                    likeTitle = "Guest";
                }
                titleView.setText("Liked by " + response.likesCount + " " + likeTitle);
            }

            @Override
            public void onError(String errorMessage) {
                progressBar.setVisibility(View.INVISIBLE);
                Toast.makeText(context, "Unable to contact server, try again later", Toast.LENGTH_LONG).show();
            }
        });
    }

}
