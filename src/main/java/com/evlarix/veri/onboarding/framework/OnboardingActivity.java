/*
 * Hosts the onboarding flow. One OnboardingViewModel, built by the nested factory from the app
 * components, the device locale and CountryManager, sends step numbers as events, and showStep
 * swaps the matching fragment into the container. The activity also shows a splash on a fresh
 * launch when asked to, toasts for string resources and plain messages, a progress overlay driven
 * by the loading LiveData, and a popup dialog whose visibility is read from and written to shared
 * preferences. Storage permission results for the avatar step come back here and lead to
 * AvatarFragment.openCamera. Step fragments read appComponent and the two button drawables from
 * this activity, so onCreate must set them before fragment views use them.
 */
package com.evlarix.veri.onboarding.framework;

import android.Manifest;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelProviders;

import com.evlarix.veri.AppComponents;
import com.evlarix.veri.BaseFragmentActivity;
import com.evlarix.veri.CrashlyticLifecycleListener;
import com.evlarix.veri.R;
import com.evlarix.veri.VeriApplication;
import com.evlarix.veri.VeriLog;
import com.evlarix.veri.countrypicker.CountryManager;
import com.evlarix.veri.dialog.RegularPopupDialog;
import com.evlarix.veri.homefeed.framework.HomeActivity;
import com.evlarix.veri.homefeed.framework.SplashFragment;
import com.evlarix.veri.misc.Callback;
import com.evlarix.veri.misc.PermissionUtil;
import com.evlarix.veri.model.RegularPopupData;
import com.evlarix.veri.onboarding.viewmodel.OnboardingViewModel;
import com.evlarix.veri.viewmodel.Event;

import java.util.Locale;

public class OnboardingActivity extends BaseFragmentActivity implements ActivityCompat.OnRequestPermissionsResultCallback, RegularPopupDialog.Listener {

    final String tag = getClass().getSimpleName();

    /**
     * Application-wide components, set first in onCreate because the view model factory and
     * AvatarFragment's user-repo lookup both need them.
     */
    AppComponents appComponent;

    /**
     * Shared by step fragments for their primary button background; both are loaded in onCreate
     * right after the content view is set.
     */
    Drawable disabledButtonBackground;
    Drawable enabledButtonBackground;

    View progressBar;
    OnboardingViewModel viewModel;

    private SplashFragment splashFragment;

    /**
     * Fragment tags let showStep reuse an existing fragment instead of adding another. The avatar
     * tag's value must stay equal to the literal onboarding_avatar looked up in
     * onRequestPermissionsResult.
     */
    final String phoneTag = "onboarding_phone";
    final String avatarTag = "onboarding_avatar";
    final String codeTag = "onboarding_code";
    final String getStartedTag = "onboarding_get_started";

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // State goes to the view model rather than into the Bundle; onCreate calls restoreState
        // whenever a saved bundle is present.
        viewModel.saveState();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        CrashlyticLifecycleListener.attach(this);
        appComponent = ((VeriApplication) getApplication()).getComponents();
        // Created and given its first step before super.onCreate, so the step is already set when
        // restored fragments reattach. The observers registered below then receive the pending
        // step once the activity starts.
        viewModel = ViewModelProviders.of(this, new ViewModelFactory(appComponent, getResources().getConfiguration().locale, CountryManager.getInstance(this))).get(OnboardingViewModel.class);
        VeriLog.logInfo(tag, "onCreate");
        // A saved bundle means the activity is being re-created: the splash flag is removed from
        // the intent and the view model restores its step. A fresh start always begins at the
        // get-started step.
        if (savedInstanceState != null) {
            // restoring from saved state, don't show splash
            getIntent().removeExtra("key_show_splash");
            viewModel.restoreState();
        } else {
            VeriLog.logInfo(tag, "no saved instance state detected");
            viewModel.showGetStartedStep();
        }

        super.onCreate(savedInstanceState);

        viewModel.getStepLive().observe(this, this::observeStep);
        viewModel.getErrorLive().observe(this, this::showErrorMessageRes);
        viewModel.getMessages().observe(this, this::showErrorToast);
        viewModel.getLoadingLive().observe(this, this::setProgressVisible);
        viewModel.regularPopupVisible.observe(this, this::observeRegularPopup);

        View container = getLayoutInflater().inflate(R.layout.onboarding_activity_layout, null);
        this.setContentView(container);

        progressBar = container.findViewById(R.id.progress_bar);
        enabledButtonBackground = getResources().getDrawable(R.drawable.onboarding_button_enabled);
        disabledButtonBackground = getResources().getDrawable(R.drawable.onboarding_button_disabled);

        // The splash stays for 1500 ms before finishSplash fades it out, and the avatar header is
        // shown there. Without the splash, showAvatarHeader runs right away and the popup
        // preferences are never loaded.
        if (getIntent().getBooleanExtra("key_show_splash", false)) {
            // show splash
            getIntent().removeExtra("key_show_splash");
            splashFragment = new SplashFragment();
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.splash_container, splashFragment, "splash_fragment");
            transaction.commit();

            container.findViewById(R.id.splash_container).setVisibility(View.VISIBLE);
            container.postDelayed(() -> {
                finishSplash(container);
            }, 1500);
        } else {
            viewModel.showAvatarHeader();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Once the avatar step is in the fragment manager, back closes the activity instead of
     * returning to code entry; showStep adds the avatar step without a back-stack entry.
     */
    @Override
    public void onBackPressed() {
        FragmentManager m = this.getSupportFragmentManager();
        if (m.findFragmentByTag(this.avatarTag) != null) {
            // second last step, finish activity
            finish();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        VeriLog.logInfo(tag, "onRequestPermissionResult: " + requestCode + ", permissions: " + permissions.length);
        // Only request 45001 carrying exactly one READ_EXTERNAL_STORAGE permission is handled,
        // which is the request AvatarFragment.openAvatarPicker makes. PermissionUtil gets the
        // first grant result, the user repo and the source label onboarding, and its callback
        // reopens the camera on the fragment found by the avatar tag.
        if (requestCode == 45001 && permissions.length == 1 && permissions[0].equalsIgnoreCase(Manifest.permission.READ_EXTERNAL_STORAGE)) {
            PermissionUtil.onPermissionResultWithSource(this, permissions[0], grantResults[0], new Callback() {
                @Override
                public void onResult(Object... arg) {
                    AvatarFragment avatarFragment = (AvatarFragment) getSupportFragmentManager().findFragmentByTag("onboarding_avatar");
                    avatarFragment.openCamera();
                }
            }, appComponent.getUserRepo(), "onboarding");
        } else {
            VeriLog.logInfo(tag, "unknown request code: " + requestCode);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Null events, and events whose getContentIfNotHandled returns null, lead to no transition.
     */
    private void observeStep(Event<Integer> event) {
        if (event != null) {
            Integer step = event.getContentIfNotHandled();
            if (step != null) {
                showStep(step);
            }
        }
    }

    /**
     * Maps step numbers to screens. Step 0 shows get-started with the key_token_expired intent
     * flag and no back-stack entry; 1 (phone entry) and 2 (code entry) go on the back stack so
     * back returns to the step before; 3 shows the avatar step without a back-stack entry; 4 opens
     * HomeActivity. Any other number commits an empty transaction.
     */
    private void showStep(int step) {
        FragmentManager fragmentManager = this.getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        BaseOnboardingFragment frag;
        switch (step) {
            case 0:
                transaction.replace(R.id.onboarding_container, GetStartedFragment.newInstance(getIntent().getBooleanExtra("key_token_expired", false)), getStartedTag);
                break;
            case 1:
                transaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                if (fragmentManager.findFragmentByTag(phoneTag) != null) {
                    frag = (EnterPhoneFragment) fragmentManager.findFragmentByTag(phoneTag);
                } else {
                    frag = new EnterPhoneFragment();
                }
                // A fragment found by its tag that is already added is left in place, so a
                // repeated event for the current step adds no duplicate back-stack entry.
                if (!frag.isAdded()) {
                    transaction.replace(R.id.onboarding_container, frag, phoneTag).addToBackStack(null);
                }
                break;
            case 2:
                transaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                if (fragmentManager.findFragmentByTag(codeTag) != null) {
                    frag = (PhoneValidationFragment) fragmentManager.findFragmentByTag(codeTag);
                } else {
                    frag = new PhoneValidationFragment();
                }
                if (!frag.isAdded()) {
                    transaction.replace(R.id.onboarding_container, frag, codeTag).addToBackStack(null);
                }
                break;
            case 3:
                transaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                if (fragmentManager.findFragmentByTag(avatarTag) != null) {
                    frag = (AvatarFragment) fragmentManager.findFragmentByTag(avatarTag);
                } else {
                    frag = new AvatarFragment();
                }
                if (!frag.isAdded()) {
                    transaction.replace(R.id.onboarding_container, frag, avatarTag);
                }
                break;
            case 4:
                Intent i = new Intent(this, HomeActivity.class);
                // NEW_TASK with CLEAR_TASK starts home in a fresh task, removing onboarding from
                // it, so back from home cannot return here.
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(i);
                finish();
                break;
        }

        // Runs for every step, including 4 after finish(), where the transaction holds no
        // operations.
        transaction.commit();
    }

    /**
     * Passes the activity's dependencies into OnboardingViewModel's constructor, which the default
     * provider cannot do. A request for any class that OnboardingViewModel cannot be assigned to
     * throws IllegalArgumentException.
     */
    class ViewModelFactory implements ViewModelProvider.Factory {

        AppComponents appComponent;
        CountryManager utils;
        Locale locale;

        public ViewModelFactory(AppComponents appComponent, Locale locale, CountryManager utils) {
            this.appComponent = appComponent;
            this.utils = utils;
            this.locale = locale;
        }

        @Override
        public <T extends ViewModel> T create(Class<T> modelClass) {
            if (!modelClass.isAssignableFrom(OnboardingViewModel.class)) {
                throw new IllegalArgumentException("Unassignable class");
            }

            // The unchecked cast holds because the check above guarantees modelClass is
            // OnboardingViewModel or one of its supertypes.
            return (T) new OnboardingViewModel(this.appComponent, this.locale, this.utils);
        }

    }

    /**
     * commitAllowingStateLoss is used because this runs from a delayed post that may fire after
     * state has been saved, where a plain commit throws. The splash container is hidden 500 ms
     * later, once the fade-out has had time to play.
     */
    private void finishSplash(View container) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(0, R.anim.splash_fade_out);
        transaction.remove(splashFragment);
        transaction.commitAllowingStateLoss();
        container.postDelayed(() -> {
            hideSplash(container);
        }, 500);

        viewModel.showAvatarHeader();
        // Reads from the same preferences file that onConfirm passes to hideRegularPopup.
        viewModel.loadPopupVisibility(this.getSharedPreferences("veri_regular_popup_file", MODE_PRIVATE));
    }

    private static void hideSplash(View container) {
        container.findViewById(R.id.splash_container).setVisibility(View.GONE);
    }

    private void setProgressVisible(Boolean show) {
        // Raises the bar above fragments added to the layout after it, so the overlay is never
        // drawn underneath them.
        progressBar.bringToFront();
        progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private void showErrorMessageRes(Event<Integer> error) {
        // The event carries a string resource id, resolved with getString only for events whose
        // content is not null.
        Integer integer = error.getContentIfNotHandled();
        if (integer != null) {
            Toast.makeText(this, this.getString(integer), Toast.LENGTH_SHORT).show();
        }

    }

    private void showErrorToast(Event<String> e) {
        String message = e.getContentIfNotHandled();
        if (message != null) {
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Listener callback from RegularPopupDialog; the view model records the hidden state in the
     * file that loadPopupVisibility reads.
     */
    @Override
    public void onConfirm() {
        viewModel.hideRegularPopup(this.getSharedPreferences("veri_regular_popup_file", MODE_PRIVATE));
    }

    private void observeRegularPopup(Boolean regularPopupVisible) {

        // Only true subscribes to the application-wide popupLive, scoped to this activity's
        // lifecycle; each value it sends goes to showRegularSunsetDialog.
        if(regularPopupVisible) {
            ((VeriApplication) getApplication()).popupLive.observe(this, new Observer<RegularPopupData>() {
                @Override
                public void onChanged(RegularPopupData regularPopupData) {
                    showRegularSunsetDialog(regularPopupData);
                }
            });
        }
    }

    private void showRegularSunsetDialog(RegularPopupData regularPopupData) {

        // Nothing is shown unless shouldShow() is true. The data reaches the dialog as a
        // serializable argument, and setCancelable(false) keeps back presses and outside taps from
        // closing it.
        if (regularPopupData.shouldShow()){
            RegularPopupDialog dialog = new RegularPopupDialog();

            // Supply args to the dialog
            Bundle args = new Bundle();
            args.putSerializable("regular_popup_argument", regularPopupData);
            dialog.setArguments(args);
            dialog.setCancelable(false);
            dialog.show(getSupportFragmentManager(), "regularSunsetDialog");
        }
    }
}
