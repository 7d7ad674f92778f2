/*
 * Shows the credits screen. onBack goes back, and viewLicense opens the license URL from string
 * resources through AppUtils. Both have the public (View) signature that an XML onClick attribute
 * requires.
 */
package com.evlarix.veri.homefeed.framework;

import android.os.Bundle;
import android.view.View;

import com.evlarix.veri.AppUtils;
import com.evlarix.veri.BaseFragmentActivity;
import com.evlarix.veri.R;

public class CreditsActivity extends BaseFragmentActivity {

    public void onBack(View v) {
        onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.credits_layout);
    }

    public void viewLicense(View v){
        AppUtils.openUrl(this, getResources().getString(R.string.license_url));
    }
}
