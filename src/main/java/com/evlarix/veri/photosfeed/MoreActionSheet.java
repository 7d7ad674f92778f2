/*
 * Action sheet offering download and share. Its inflated view wires each entry to a small listener
 * that calls the InviteActionSheetListener given through setListener. A click-intercepting
 * backdrop is wired to onBackPressed on whatever h() returns.
 */
package com.evlarix.veri.photosfeed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.i_2;

import com.evlarix.veri.CrashlyticLifecycleListener;
import com.evlarix.veri.R;

public class MoreActionSheet extends i_2 {

    /**
     * Must be set before the download or share entries are tapped, since their listeners call it
     * directly.
     */
    InviteActionSheetListener listener;
    final String tag = "InviteActionSheet";

    public interface InviteActionSheetListener {
        void download();

        void share();
    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so no layout params from the container are applied to the
        // root.
        View view = inflater.inflate(R.layout.more_action_sheet, null);
        view.findViewById(R.id.menu_download_tv).setOnClickListener(new DownloadClickListener(this));
        view.findViewById(R.id.menu_share_tv).setOnClickListener(new ShareClickListener(this));
        view.findViewById(R.id.click_intercepter).setOnClickListener(new BackClickListener(this));
        return view;
    }

    public void setListener(InviteActionSheetListener inviteActionSheetListener) {
        listener = inviteActionSheetListener;
    }

    @Override
    public void c(Bundle bundle) {
        // Registers with CrashlyticLifecycleListener before the superclass c(bundle) runs.
        CrashlyticLifecycleListener.register(this);
        super.c(bundle);
    }
}
