package com.evlarix.veri;

import android.content.Intent;
import android.os.Bundle;

/**
 * Shown after the delete link has removed the account on the server. The account stored on this
 * device is cleared, and the button starts the app again from the beginning.
 */
public class DeleteAccountActivity extends BaseFragmentActivity {
    final String logTag = getClass().getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.delete_account_layout);

        VeriLog.logInfo(logTag, "account deleted, clearing the stored account");
        ((VeriApplication) getApplication()).getComponents().getUserRepo().logout();

        findViewById(R.id.done_button).setOnClickListener(view -> {
            Intent intent = new Intent(this, StartActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        });
    }
}
