/*
 * Fragment showing a small menu whose download and share entries are forwarded to an
 * ActionSheetListener, plus a backdrop area that dismisses it through the host activity's back
 * handling.
 */
package com.evlarix.veri.photosfeed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.evlarix.veri.CrashlyticLifecycleListener;
import com.evlarix.veri.R;

public class InviteActionSheet extends Fragment {
    final String tag = "InviteActionSheet";

    public interface ActionSheetListener {
        public void onShare();
        public void onDownload();
    }

    ActionSheetListener listener;

    public InviteActionSheet() {
        super();
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // Inflated with no parent, so the layout attributes on the XML root are not applied from a
        // container here.
        final View root = layoutInflater.inflate(R.layout.more_action_sheet, null);

        root.findViewById(R.id.menu_download_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // listener is read when tapped; setListener must have been called by then, or this
                // throws NullPointerException.
                listener.onDownload();
            }
        });

        root.findViewById(R.id.menu_share_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onShare();
            }
        });

        // A tap on click_intercepter is handled as a back press through getActivity().
        root.findViewById(R.id.click_intercepter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InviteActionSheet.this.getActivity().onBackPressed();
            }
        });
        return root;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        CrashlyticLifecycleListener.attach(this);
        super.onCreate(savedInstanceState);
    }

    public void setListener(ActionSheetListener listener) {
        this.listener = listener;
    }

}
