/*
 * Shows the legal screen, where each text row leads somewhere else. Terms, privacy, libraries,
 * sell info and accessibility each open a URL taken from string resources through
 * AppUtils.openUrl. Credits starts CreditsActivity inside the app, and the back arrow calls
 * onBackPressed. All handlers are private and are reached only through the lambdas that onCreate
 * attaches.
 */
package com.evlarix.veri.homefeed.framework;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.evlarix.veri.AppUtils;
import com.evlarix.veri.BaseFragmentActivity;
import com.evlarix.veri.R;

public class LegalActivity extends BaseFragmentActivity {

    private void openCredits(View v) {
        startActivity(new Intent(this, CreditsActivity.class));
    }

    private void openAccessibility(View v) {
        AppUtils.openUrl(this, getResources().getString(R.string.legal_accessibility_url));
    }

    private void openSellInfo(View v) {
        AppUtils.openUrl(this, getResources().getString(R.string.sell_info_url));
    }

    private void openLibraries(View v) {
        AppUtils.openUrl(this, getResources().getString(R.string.legal_url));
    }

    private void openPrivacy(View v) {
        AppUtils.openUrl(this, getResources().getString(R.string.privacy_url));
    }

    private void openTerms(View v) {
        AppUtils.openUrl(this, getResources().getString(R.string.terms_url));
    }

    private void onBackClicked(View v) {
        onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.legal_layout);
        // Listeners can only be attached after setContentView, because findViewById searches the
        // inflated legal layout; an id missing from that layout returns null and fails here.
        findViewById(R.id.iv_back).setOnClickListener(v -> onBackClicked(v));
        findViewById(R.id.tv_terms).setOnClickListener(v -> openTerms(v));
        findViewById(R.id.tv_privacy).setOnClickListener(v -> openPrivacy(v));
        findViewById(R.id.tv_libraries_we_use).setOnClickListener(v -> openLibraries(v));
        findViewById(R.id.tv_sell_info).setOnClickListener(v -> openSellInfo(v));
        findViewById(R.id.tv_accessibility).setOnClickListener(v -> openAccessibility(v));
        findViewById(R.id.tv_credits).setOnClickListener(v -> openCredits(v));
    }
}
