/*
 * On click, gets the AccountApi through the application's service locator. When getAccount()
 * returns an account, it records terms as accepted for that account's id. It then calls oa() on
 * the fragment in either case.
 */
package com.evlarix.veri.dialogs;

import android.view.View;

import com.evlarix.veri.VeriApplication;
import com.evlarix.veri.account.AccountApi;

class SyncToggleListener implements View.OnClickListener {
    final ChangeOfTermsFragment fragment;

    SyncToggleListener(ChangeOfTermsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        // The fragment's application context must be a VeriApplication, or this cast throws.
        AccountApi account = ((VeriApplication) fragment.context.getApplicationContext()).getServiceLocator().getAccountApi();
        if (account.getAccount() != null) {
            account.setTosAccepted(true, account.getAccount().id);
        }
        fragment.oa();
    }
}
