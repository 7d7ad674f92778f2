package com.evlarix.veri.upgrade;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.lifecycle.ViewModelProviders;

import com.evlarix.veri.BaseFragmentActivity;
import com.evlarix.veri.R;

/**
 * This class is used to prompt the user to upgrade the app if a new version is
 * available on the market.
 */
public class UpgradeActivity extends BaseFragmentActivity implements View.OnClickListener {
    private AlertDialog upgradeDialog;

    /**
     * Handles the situation where the user opts to not upgrade the app.
     */
    private static void onNotNowClicked(DialogInterface dialog, int whichButton) {
        // Do nothing just close the dialog box
    }

    private void onDialogDismissed(DialogInterface dialogInterface) {
        finish();
    }

    private void finishActivity(Void ignore) {
        finish();
    }

    /**
     * The Update button gets its click listener only after show(), so tapping it opens the store
     * and leaves the dialog up. "Not now" or any other dismissal finishes the activity through the
     * dismiss listener.
     */
    private void showSoftUpgradeDialog(Void ignore) {
        upgradeDialog = new AlertDialog.Builder(this)
                .setTitle(getString(R.string.soft_upgrade_title))
                .setMessage(getString(R.string.soft_upgrade_body))
                .setPositiveButton(getString(R.string.update), null)
                .setNegativeButton(getString(R.string.soft_upgrade_not_now),
                        (dialog, whichButton) -> onNotNowClicked(dialog, whichButton))
                .setOnDismissListener(dialogInterface -> onDialogDismissed(dialogInterface))
                .show();
        upgradeDialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(this);
    }

    /**
     * The dialog cannot be cancelled and has no dismiss listener, so back presses and outside taps
     * do not close it. Update opens the store and the dialog stays.
     */
    private void showHardUpgradeDialog(Void ignore) {
        upgradeDialog = new AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle(getString(R.string.hard_upgrade_title))
                .setMessage(getString(R.string.hard_upgrade_body))
                .setPositiveButton(getString(R.string.update), null)
                .show();
        upgradeDialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        if (upgradeDialog != null) {
            upgradeDialog.setOnDismissListener(null);
            upgradeDialog.dismiss();
            upgradeDialog = null;
        }
        super.onDestroy();
    }

    @Override
    public void finish() {
        super.finish();
        // Every exit path, including the dismiss and close handlers, gets this fade-out
        // transition.
        overridePendingTransition(R.anim.no_change, R.anim.splash_fade_out);
    }

    @Override
    public void onClick(View view) {
        // Try the market link first. If no app can handle it, use the Google Play link.
        try {
            // The package name is substituted into the URL string resource. If no app handles the
            // market link, the Google Play link is opened instead.
            startActivity(new Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse(getString(R.string.upgrade_url_to_market, "com.evlarix.veri"))));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse(getString(R.string.upgrade_url_to_google_play, "com.evlarix.veri"))));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each check produces exactly one outcome: the hard dialog, the soft dialog, or finishing
        // without a prompt.
        UpgradeViewModel upgradeViewModel = ViewModelProviders.of(this).get(UpgradeViewModel.class);
        upgradeViewModel.hardUpgrade.observe(this, nothing -> showHardUpgradeDialog(nothing));
        upgradeViewModel.softUpgrade.observe(this, nothing -> showSoftUpgradeDialog(nothing));
        upgradeViewModel.close.observe(this, nothing -> finishActivity(nothing));
        // A ".debug" suffix on this string is stripped before comparison. A retained view model
        // (configuration change) replays its result; a new one (first start or process death) checks.
        if (getLastNonConfigurationInstance() == null) {
            upgradeViewModel.checkUpgrade("2.0.16.1");
        }
    }
}
