/*
 * Handles the server reply to the delete-account request sent by DeleteAccountClickListener.
 */
package com.evlarix.veri.dialogs;

import android.view.Gravity;
import android.widget.Toast;

import com.evlarix.veri.api.Callback;
import com.evlarix.veri.upload.AutoSharingService;

class DeleteAccountCallback extends Callback<Void> {
    final DeleteAccountClickListener outer;

    DeleteAccountCallback(DeleteAccountClickListener outer) {
        this.outer = outer;
    }

    @Override
    public void onSuccess(Void value, Object... params) {
        // On success it stops AutoSharingService with the fragment's o(), calls oa(), then shows a
        // centered long toast through the context stored in onAttach.
        AutoSharingService.stop(outer.fragment.o());
        outer.fragment.oa();
        Toast toast = Toast.makeText(outer.fragment.context, "A link to delete your account has been texted to you!", Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    @Override
    public void onError(String message) {
        // On error the toast keeps its default position; oa() runs on both paths.
        Toast.makeText(outer.fragment.context, "Unable to contact server, try again later", Toast.LENGTH_LONG).show();
        outer.fragment.oa();
    }
}
