/*
 * Handles the reply to the send-delete-link request; both outcomes show a centered long toast and
 * call oa().
 */
package com.evlarix.veri.dialogs;

import android.view.Gravity;
import android.widget.Toast;

import com.evlarix.veri.api.Callback;
import com.evlarix.veri.upload.AutoSharingService;

class DeleteAccountLinkCallback extends Callback<Void> {
    final DeleteAccountLinkClickListener outer;
    DeleteAccountLinkCallback(DeleteAccountLinkClickListener outer) {
        this.outer = outer;
    }

    @Override
    public void onSuccess(Void value, Object... params) {
        // Success also stops AutoSharingService with the fragment's o() before oa(), the same
        // steps as DeleteAccountCallback's success path.
        AutoSharingService.stop(outer.fragment.o());
        outer.fragment.oa();
        Toast toast = Toast.makeText(outer.fragment.context, "A link to delete your account has been texted to you!", Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    @Override
    public void onError(String errorMessage) {
        // Unlike DeleteAccountCallback, this error toast is centered too.
        Toast toast = Toast.makeText(outer.fragment.context, "Unable to contact server, try again later", Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();

        outer.fragment.oa();
    }
}
