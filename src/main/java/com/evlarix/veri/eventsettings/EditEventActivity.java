/*
 * Hosts the settings screens for one event, which it rebuilds with Gson from the event_json extra.
 * On a fresh start it shows the settings menu, or the edit form directly when a from_link extra is
 * present, and it shows a banner if AppUtils reports the event ended. Fragments call back through
 * package-visible members to push the edit form, open the guest list or run plain back handling.
 * Back goes to the edit form while that form is on screen.
 */
package com.evlarix.veri.eventsettings;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.gson.Gson;
import com.evlarix.veri.AppComponents;
import com.evlarix.veri.AppUtils;
import com.evlarix.veri.BaseUserActivity;
import com.evlarix.veri.R;
import com.evlarix.veri.VeriApplication;
import com.evlarix.veri.VeriLog;
import com.evlarix.veri.guestlist.framework.GuestListActivity;
import com.evlarix.veri.homefeed.framework.HomeActivity;
import com.evlarix.veri.misc.Callback;
import com.evlarix.veri.misc.PermissionUtil;
import com.evlarix.veri.model.Event;

public class EditEventActivity extends BaseUserActivity implements ActivityCompat.OnRequestPermissionsResultCallback {
    final String tag = this.getClass().getSimpleName();
    AppComponents appComponent;
    FragmentManager fragmentManager;
    Event event;
    boolean fromLink;
    boolean eventOver = false;

    /**
     * Replaces the container's fragment with a new edit form and records the swap on the back
     * stack, so the default back pops to the previous fragment.
     */
    void showEditFragment() {
        Fragment fragment = new EditEventFragment();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.enter, R.anim.exit,
                R.anim.pop_enter, R.anim.pop_exit);

        fragmentTransaction.replace(R.id.container, fragment, "EditFragment").addToBackStack(null);
        fragmentTransaction.commit();
    }

    /**
     * Sends the event id and a source label; event must already be set by onCreate.
     */
    void openGuestList() {
        Intent intent = new Intent(this, GuestListActivity.class);
        intent.putExtra("key_source", "edit event");
        intent.putExtra("key_event_id", event.id);

        startActivity(intent);
    }

    /**
     * Skips this class's override and runs the base back handling, so the edit form can close
     * itself without being routed back into its own handler.
     */
    public void backPressedDefault() {
        super.onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // When the edit form fills the container, it decides what back does.
        Fragment containerFragment = fragmentManager.findFragmentById(R.id.container);
        if (containerFragment != null && containerFragment instanceof EditEventFragment) {
            ((EditEventFragment) containerFragment).onBackPressed();
        } else {
            // Entered from a link, so back starts a fresh task at the home screen instead of
            // returning to the caller.
            if (fromLink) {
                Intent i = new Intent(this, HomeActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(i);
                this.finish();
            } else {
                // Otherwise RESULT_OK goes back with an empty intent.
                setResult(RESULT_OK, new Intent());
                super.onBackPressed();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appComponent = ((VeriApplication) getApplication()).getComponents();
        setContentView(R.layout.edit_event_activity_layout);

        fragmentManager = getSupportFragmentManager();

        // getExtras returns null when the intent has no extras, so starting this screen without
        // event_json fails here.
        String eventJson = getIntent().getExtras().getString("event_json");
        event = new Gson().fromJson(eventJson, Event.class);

        eventOver = AppUtils.hasEnded(event);

        View eventOverBanner = findViewById(R.id.event_over_banner);
        eventOverBanner.setVisibility(eventOver ? View.VISIBLE : View.GONE);

        // Only the presence of the from_link key matters, not its value.
        boolean fromLinkCard = getIntent().getExtras().containsKey("from_link");
        fromLink = fromLinkCard;
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        Fragment fragment;
        if (fromLinkCard) {
            fragment = new EditEventFragment();
            fragmentTransaction.add(R.id.container, fragment);
        } else {
            fragment = new EditEventMainFragment();
            fragmentTransaction.add(R.id.container, fragment);
        }

        // On recreation the fragment manager restores the earlier fragment, so the add only runs
        // on a fresh start. Allowing state loss keeps the commit from throwing once state has been
        // saved.
        if (!isDestroyed() && savedInstanceState == null) {
            fragmentTransaction.commitAllowingStateLoss();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        VeriLog.logInfo(tag, "onRequestPermissionResult: " + requestCode  + ", permissions: " + permissions.length );
        // Only request code 45002 is handled, and then only for a single read-storage permission;
        // other results are only logged.
        if(requestCode == 45002) {

            if(permissions.length == 1 && permissions[0].equalsIgnoreCase(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                // Passes the first grant result to PermissionUtil with the inherited userRepo and
                // the edit event source; the empty callback ignores the outcome.
                PermissionUtil.onPermissionResultWithSource(this, permissions[0], grantResults[0], new Callback() {
                    @Override
                    public void onResult(Object... results) {
                    }
                }, userRepo, "edit event");
            }
        }
    }
}
