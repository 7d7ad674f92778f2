/*
 * Delete-account dialog with three buttons: delete and send-link each disable themselves and call
 * the API client, with replies handled by DeleteAccountCallback or DeleteAccountLinkCallback,
 * while cancel only calls oa().
 */
package com.evlarix.veri.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;

import com.evlarix.veri.R;

public class DeleteAccountFragment extends DialogFragment {

    /**
     * Set in onAttach; the listeners and callbacks read it to reach the application and to show
     * toasts.
     */
    Context context;
    @Override
    public View onCreateView(LayoutInflater inf, ViewGroup container, Bundle savedState) {
        View v = inf.inflate(R.layout.delete_acct_popup, container, false);

        View deleteButton = v.findViewById(R.id.delete_acct_button);
        deleteButton.setOnClickListener(new DeleteAccountClickListener(this, deleteButton));

        View cancelButton = v.findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(new CancelDeleteClickListener(this));

        View sendLinkButton = v.findViewById(R.id.delete_acct_link);
        sendLinkButton.setOnClickListener(new DeleteAccountLinkClickListener(this, sendLinkButton));

        return v;
    }

    @Override
    public void onAttach(Context ctx) {
        super.onAttach(ctx);
        context = ctx;
    }
}
