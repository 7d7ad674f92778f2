/*
 * Launch and routing screen that decides where the app opens. onCreate sends the user to the block
 * screen when the application holds a pending block that blocks the timeline; otherwise it builds
 * a StartupController, passes it attribution parameters from a matching web link, and logs device
 * details. onStart asks the controller to load events, and the controller calls back through the
 * StartupNavigator methods here; several of them repeat the block check before starting their
 * screen in a cleared task. Every finish also starts UpgradeActivity.
 */
package com.evlarix.veri;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.Gson;
import com.evlarix.veri.account.AppSettings;
import com.evlarix.veri.eventsettings.EditEventActivity;
import com.evlarix.veri.misc.Callback;
import com.evlarix.veri.model.BlockData;
import com.evlarix.veri.model.Event;
import com.evlarix.veri.homefeed.framework.HomeActivity;
import com.evlarix.veri.onboarding.framework.OnboardingActivity;
import com.evlarix.veri.photosfeed.PhotosFeedActivity;
import com.evlarix.veri.upgrade.UpgradeActivity;
import com.evlarix.veri.upload.PhotoScanner;
import com.evlarix.veri.upload.PhotoUploadDatabase;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;

public class StartActivity extends BaseFragmentActivity implements StartupController.StartupNavigator {
    /**
     * A boolean extra that makes showEventFeed request a forced restart. It is removed from the
     * intent once read, so it applies to one launch only.
     */
    public static String forceResetKey = "key_force_reset";

    final String logTag = getClass().getSimpleName();
    StartupController startupController;
    AppSettings settings;
    AppComponents appComponent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i(logTag, "onCreate");
        super.onCreate(savedInstanceState);

        // Finishing inside onCreate skips onStart, so the controller, which is used from onStart
        // on, need not exist on this path.
        BlockData block = ((VeriApplication) getApplication()).pendingBlock;
        if (block != null && block.blocksTimeline()) {
            Intent blockIntent = new Intent(this, SunsetBlockScreenActivity.class);
            blockIntent.putExtra("block_data", block);
            startActivity(blockIntent);
            finish();
            return;
        }

        appComponent = ((VeriApplication) getApplication()).getComponents();
        settings = appComponent.getUserRepo();
        startupController = new StartupController(this,
                appComponent.getDataRepo(),
                settings,
                PhotoUploadDatabase.getInstance(this),
                new PhotoScanner(this));

        // Attribution is recorded only for http links to the expected host whose path starts with
        // /app/. Every query parameter becomes an attribute, so ?a=1&b=2 gives {a=1, b=2}.
        if (getIntent().getData() != null) {
            Uri data = getIntent().getData();
            String scheme = data.getScheme();
            String host = data.getHost();
            if (scheme.equals("http") && host.equals("in.snapvault.example") && data.getPath().startsWith("/app/")) {
                Set<String> params = data.getQueryParameterNames();
                Map<String, String> attributes = new HashMap<>();
                for (String param : params) {
                    Log.i(logTag, "adding param: " + param);
                    attributes.put(param, data.getQueryParameter(param));
                }
                startupController.recordAttribution(attributes);
            }
        }

        // Collects the version code and device build details into one info log entry.
        StringBuilder infoLog = new StringBuilder();
        infoLog.append("Starting up Snapvault, version code: " + AppUtils.getAppVersionCode(this));
        infoLog.append("\nManufacturer :").append(Build.MANUFACTURER);
        infoLog.append("\nModel: ").append(Build.MODEL);
        infoLog.append("\nProduct: ").append(Build.PRODUCT);
        infoLog.append("\nBoard : ").append(Build.BOARD);
        infoLog.append("\nDisplay : ").append(Build.DISPLAY);
        infoLog.append("\nOS: ").append(Build.VERSION.SDK_INT);
        infoLog.append("\nCPU_ABI: ").append(Build.CPU_ABI);
        VeriLog.logInfo(logTag, infoLog.toString());
    }

    @Override
    protected void onDestroy() {
        Log.i(logTag, "onDestroy");
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent matters because showEventFeed and showSignIn read getIntent
        // rather than a saved copy.
        setIntent(intent);
    }

    @Override
    protected void onStart() {
        Log.i(logTag, "onStart");
        super.onStart();
        // Runs on every start, including a return to this activity, not only after onCreate.
        startupController.loadEvents();
    }

    @Override
    public void showEventById(long id) {
        // Each navigation method first rechecks the application's pending block, so a block of the
        // timeline overrides the requested screen.
        if (((VeriApplication) getApplication()).pendingBlock != null
                && ((VeriApplication) getApplication()).pendingBlock.blocksTimeline()){
            Intent blockedIntent = new Intent(this, SunsetBlockScreenActivity.class);
            blockedIntent.putExtra("block_data", ((VeriApplication) getApplication()).pendingBlock);
            startActivity(blockedIntent);
            finish();
            return;
        }

        Intent intent = new Intent(this, HomeActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("key_show_splash", true);
        // The id travels in the key_show_upload_dialog extra, and showHome passes -1 here.
        intent.putExtra("key_show_upload_dialog", id);
        startActivity(intent);
        finish();
    }

    @Override
    public void showEventSettings(Event event) {
        if (((VeriApplication) getApplication()).pendingBlock != null
                && ((VeriApplication) getApplication()).pendingBlock.blocksTimeline()){
            Intent blockIntent = new Intent(this, SunsetBlockScreenActivity.class);
            blockIntent.putExtra("block_data", ((VeriApplication) getApplication()).pendingBlock);
            startActivity(blockIntent);
            finish();
            return;
        }

        // The event is handed over as JSON, with from_link marking that editing was reached from a
        // link.
        String eventJson = new Gson().toJson(event, Event.class);
        Intent intent = new Intent(this, EditEventActivity.class);
        intent.putExtra("from_link", true);
        intent.putExtra("event_json", eventJson);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    @Override
    public void showEvent(Event event, boolean showSplash) {
        if (((VeriApplication) getApplication()).pendingBlock != null
                && ((VeriApplication) getApplication()).pendingBlock.blocksTimeline()){
            Intent blockedIntent = new Intent(this, SunsetBlockScreenActivity.class);
            blockedIntent.putExtra("block_data", ((VeriApplication) getApplication()).pendingBlock);
            startActivity(blockedIntent);
            finish();

            return;
        }

        Intent intent = new Intent(this, PhotosFeedActivity.class);
        intent.putExtra("event_json", new Gson().toJson(event));
        intent.putExtra("key_show_splash", showSplash);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    @Override
    public void confirmAccountDeletion(Callback confirmed, Callback cancelled) {
        // The dialog only forwards the choice to the controller's callbacks. Dismissing it without
        // pressing a button calls neither.
        new AlertDialog.Builder(this)
                .setTitle("Wait!")
                .setMessage("Are you sure you want to delete your account? Deleting your account is permanent and irreversible.")
                .setPositiveButton("Yes, I am Sure", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                confirmed.onResult();
                            }
                        })
                .setNegativeButton("No, Don't Delete", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        cancelled.onResult();
                    }
                })
                .show();
    }

    @Override
    public void showSignIn(boolean badToken) {
        if (((VeriApplication) getApplication()).pendingBlock != null
                && ((VeriApplication) getApplication()).pendingBlock.blocksTimeline()) {
            Intent blockIntent = new Intent(this, SunsetBlockScreenActivity.class);
            blockIntent.putExtra("block_data", ((VeriApplication) getApplication()).pendingBlock);
            startActivity(blockIntent);
            finish();
            return;
        }

        Intent intent = new Intent(this, OnboardingActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // A bad token shows an error message and no splash; otherwise the splash is requested.
        // key_token_expired is copied from the launching intent and is false when that extra is
        // absent.
        if (badToken) {
            intent.putExtra("error", "Invalid token, please login again");
        } else {
            intent.putExtra("key_show_splash", true);
        }
        intent.putExtra("key_token_expired", getIntent().getBooleanExtra("key_token_expired", false));
        startActivity(intent);
        finish();
    }

    @Override
    public void showEventFeed() {
        // Posted to the UI thread, so the intent is read and the controller is called there
        // whatever thread invokes this. The link parts stay null when the intent carries no data.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Bundle extras = getIntent().getExtras();
                VeriLog.logInfo(logTag, "intent: " + getIntent() +
                        "\nextras: " + extras +
                        "\ndata (uri): " + getIntent().getData());

                String host = null, scheme = null, path = null, lastPathSegment = null;
                if (getIntent().getData() != null) {
                    Uri data = getIntent().getData();
                    host = data.getHost();
                    scheme = data.getScheme();
                    path = data.getPath();
                    lastPathSegment = data.getLastPathSegment();
                }

                boolean forceRestart = false;
                // The flag is consumed here, so a later call with the same intent no longer forces
                // a restart.
                if (getIntent().getBooleanExtra(forceResetKey, false)) {
                    forceRestart = true;
                    getIntent().removeExtra(forceResetKey);
                }

                boolean fromNotification = getIntent().getBooleanExtra("from_notification", false);

                startupController.handleLaunch(host, scheme, path, lastPathSegment, forceRestart, fromNotification);
            }
        });
    }

    @Override
    public void finish() {
        // Because the navigation methods and resumePreviousScreen all call finish, each of them
        // also starts UpgradeActivity besides its own target.
        startActivity(new Intent(this, UpgradeActivity.class));
        super.finish();
    }

    @Override
    public void resetNavigation() {
        // Starts a Branch session with the current intent's link and this activity, and logs the
        // referring parameters on success or the error message on failure.
        Branch.getInstance().initSession(new Branch.BranchReferralInitListener() {
            @Override
            public void onInitFinished(JSONObject referringParams, BranchError error) {
                Log.i("BRANCH SDK", error == null? referringParams.toString() : error.getMessage());
            }
        }, getIntent().getData(), this);
    }

    @Override
    public void resumePreviousScreen() {
        finish();
    }

    @Override
    public void showVerified() {
        VeriLog.logInfo(logTag, "account verified!");
        new AlertDialog.Builder(this)
                .setMessage("Yay! Your account has been confirmed.")
                .setPositiveButton("Dismiss", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                })
                .show();
    }

    @Override
    public void showAccountDeleted() {
        // The account-deleted screen replaces the whole task, so back navigation cannot return to
        // screens from the deleted account.
        if (((VeriApplication) getApplication()).pendingBlock != null
                && ((VeriApplication) getApplication()).pendingBlock.blocksTimeline()){
            Intent blockIntent = new Intent(this, SunsetBlockScreenActivity.class);
            blockIntent.putExtra("block_data", ((VeriApplication) getApplication()).pendingBlock);
            startActivity(blockIntent);
            finish();

            return;
        }

        Intent intent = new Intent(this, DeleteAccountActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    @Override
    public void showDeleteError() {
        Toast.makeText(this, getString(R.string.general_api_err), Toast.LENGTH_LONG).show();
    }

    @Override
    public void showHome() {
        if (((VeriApplication) getApplication()).pendingBlock != null
                && ((VeriApplication) getApplication()).pendingBlock.blocksTimeline()){
            Intent blockIntent = new Intent(this, SunsetBlockScreenActivity.class);
            blockIntent.putExtra("block_data", ((VeriApplication) getApplication()).pendingBlock);
            startActivity(blockIntent);
            finish();

            return;
        }

        // -1 is the id used when no particular event is chosen.
        showEventById(-1);
    }

    @Override
    public boolean hasScreenToResume() {
        // Another activity below this one in the task means there is a screen to return to, which
        // resumePreviousScreen reaches by finishing.
        return !isTaskRoot();
    }
}
