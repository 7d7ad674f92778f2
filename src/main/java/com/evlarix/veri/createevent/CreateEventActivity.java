/*
 * Hosts the multi-step event creation flow: it builds one CreateEventViewModel2 that the step
 * fragments share, and turns that view model's LiveData streams into screen changes. Navigation
 * events go from handleNavigation into navigateTo, which swaps the step fragment shown in one
 * container, while the loading and error streams drive the progress bar and toasts. Back presses
 * are passed to the view model rather than handled here, and the view model answers with NAV_BACK
 * or another action. The current step, code flag, draft, created event and hash are written to the
 * saved-state Bundle and pushed back into the view model when the activity is recreated.
 */
package com.evlarix.veri.createevent;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelProviders;

import com.evlarix.veri.BaseUserActivity;
import com.evlarix.veri.R;
import com.evlarix.veri.VeriApplication;
import com.evlarix.veri.createevent.datetime.CreateEventViewModel2;
import com.evlarix.veri.createevent.datetime.DefaultImageHandler;
import com.evlarix.veri.viewmodel.Event;

public class CreateEventActivity extends BaseUserActivity {

    final String TAG = "CreateEventActivity";

    /**
     * Shared with the step fragments, which reach the same instance through createViewModel.
     */
    CreateEventViewModel2 viewModel;
    View progressBar;

    /**
     * Assigned at the end of onCreate; navigateTo puts every step fragment into this container.
     */
    int fragmentContainerId;

    /**
     * A null result from getContentIfNotHandled produces no action. NAV_BACK calls
     * super.onBackPressed() because this class's own onBackPressed only asks the view model to
     * navigate back, so calling that here would route the press back to the view model instead of
     * popping the fragment stack.
     */
    private void handleNavigation(Event<CreateEventViewModel2.NavAction> navAction) {
        CreateEventViewModel2.NavAction nav = navAction.getContentIfNotHandled();
        if(nav != null) {
            switch (nav) {
                case NAV_BACK:
                    super.onBackPressed();
                    break;
                case NAV_FINISH:
                    finish();
                    break;
                default:
                    navigateTo(nav);
                    break;
            }
        }
    }

    /**
     * Each step is looked up by its step tag before a new fragment is built, so an instance
     * already held by the fragment manager is reused rather than duplicated. STEP_TYPE is the only
     * step that calls add(...) instead of replace(...) and skips the trailing addToBackStack call
     * the later steps make.
     */
    private void navigateTo(CreateEventViewModel2.NavAction navAction) {
        FragmentTransaction fragmentTransaction;
        // NavAction values other than these five cases match no branch, so they change nothing.
        switch (navAction) {
            case NAV_TYPE:
                Fragment typeFragment =
                        getSupportFragmentManager()
                                .findFragmentByTag(CreateEventViewModel2.CreateStep.STEP_TYPE.getTag());
                if(typeFragment == null) {
                    typeFragment = new EventTypeFragment();
                }

                // When isAdded() is true for the found fragment, no transaction is started for this
                // step.
                if(typeFragment.isAdded()) {
                    return;
                }

                fragmentTransaction = getSupportFragmentManager().beginTransaction();
                // The arguments are enter, exit, popEnter and popExit: a forward step slides in
                // from the right while the old one leaves to the left, and popping the back stack
                // plays the reverse.
                fragmentTransaction.setCustomAnimations(R.anim.from_right, R.anim.to_left, R.anim.from_left, R.anim.to_right);
                // With no back stack entry the type step is the bottom of the stack, so popping
                // the first replace entry brings it back, and a back press from here has no
                // fragment entry to pop.
                fragmentTransaction.add(
                        fragmentContainerId, typeFragment, CreateEventViewModel2.CreateStep.STEP_TYPE.getTag());

                fragmentTransaction.commit();
                break;

            case NAV_NAME :
                Fragment nameFragment =
                        getSupportFragmentManager()
                                .findFragmentByTag(CreateEventViewModel2.CreateStep.STEP_NAME.getTag());
                if(nameFragment == null) {
                    nameFragment = new EventNameFragment();
                }
                if(nameFragment.isAdded()) {
                    return;
                }

                fragmentTransaction = getSupportFragmentManager().beginTransaction();
                fragmentTransaction.setCustomAnimations(R.anim.from_right, R.anim.to_left, R.anim.from_left, R.anim.to_right);
                // replace removes whatever fragment is in the container, and addToBackStack(null)
                // records the swap so that a later super.onBackPressed() pops back to the previous
                // step; the date, email and created steps below follow the same pattern.
                fragmentTransaction.replace(
                        fragmentContainerId,
                        nameFragment,
                        CreateEventViewModel2.CreateStep.STEP_NAME.getTag())
                        .addToBackStack(null);
                fragmentTransaction.commit();
            break;

            case NAV_DATE:
                Fragment dateFragment =
                        getSupportFragmentManager()
                                .findFragmentByTag(CreateEventViewModel2.CreateStep.STEP_DATE.getTag());
                if(dateFragment == null) {
                    dateFragment = new EventDateFragment();
                }
                if(dateFragment.isAdded()) {
                    return;
                }

                fragmentTransaction = getSupportFragmentManager().beginTransaction();
                fragmentTransaction.setCustomAnimations(R.anim.from_right, R.anim.to_left, R.anim.from_left, R.anim.to_right);
                fragmentTransaction.replace(fragmentContainerId,
                        dateFragment,
                        CreateEventViewModel2.CreateStep.STEP_DATE.getTag())
                        .addToBackStack(null);
                fragmentTransaction.commit();
            break;
            case NAV_EMAIL:
                Fragment emailFragment =
                        getSupportFragmentManager()
                                .findFragmentByTag(CreateEventViewModel2.CreateStep.STEP_EMAIL.getTag());
                if(emailFragment == null) {
                    emailFragment = new EventEmailFragment();
                }
                if(emailFragment.isAdded()) {
                    return;
                }

                fragmentTransaction = getSupportFragmentManager().beginTransaction();
                fragmentTransaction.setCustomAnimations(R.anim.from_right, R.anim.to_left, R.anim.from_left, R.anim.to_right);
                fragmentTransaction.replace(fragmentContainerId,
                        emailFragment,
                        CreateEventViewModel2.CreateStep.STEP_EMAIL.getTag())
                        .addToBackStack(null);
                fragmentTransaction.commit();
                break;
            case NAV_CREATED:
                Fragment createdFragment =
                        getSupportFragmentManager()
                                .findFragmentByTag(CreateEventViewModel2.CreateStep.STEP_CREATED.getTag());
                if(createdFragment == null) {
                    createdFragment = new EventCreatedFragment();
                }
                if(createdFragment.isAdded()) {
                    return;
                }

                fragmentTransaction = getSupportFragmentManager().beginTransaction();
                fragmentTransaction.setCustomAnimations(R.anim.from_right, R.anim.to_left, R.anim.from_left, R.anim.to_right);
                fragmentTransaction.replace(fragmentContainerId,
                        createdFragment,
                        CreateEventViewModel2.CreateStep.STEP_CREATED.getTag())
                        .addToBackStack(null);
                fragmentTransaction.commit();
                break;
        }
    }

    /**
     * A null value is treated like false, so the bar stays hidden until the loading stream reports
     * true.
     */
    private void setProgressVisibility(Boolean busy) {
        progressBar.setVisibility(busy != null && busy
                ?
                View.VISIBLE
                :
                View.GONE);
    }

    private void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * ViewModelProviders returns the instance already stored for this activity when there is one,
     * so the factory only runs on first creation, and every fragment that calls this method gets
     * the activity's view model.
     */
    public CreateEventViewModel2 createViewModel() {
        return ViewModelProviders.of(this,
                new ViewModelFactory()).get(CreateEventViewModel2.class);
    }

    class ViewModelFactory implements ViewModelProvider.Factory {
        @Override
        public <T extends ViewModel> T create(Class<T> modelClass) {
            // Any requested class to which CreateEventViewModel2 cannot be assigned is rejected;
            // for accepted classes the unchecked cast holds because the new object is a
            // CreateEventViewModel2.
            if (!modelClass.isAssignableFrom(CreateEventViewModel2.class)) {
                throw new IllegalArgumentException("Unassignable class");
            }
            // The view model and its image handler both receive the components returned by
            // getComponents().
            return (T) new CreateEventViewModel2(getComponents(),
                    new DefaultImageHandler(getComponents()));
        }
    }

    @Override
    public void onBackPressed() {
         // The fragment stack only changes when the view model emits a navigation action that
         // reaches handleNavigation.
         viewModel.navigateBack();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View contentView = View.inflate(this, R.layout.create_event_activity_layout, null);
        setContentView(contentView);
        progressBar = contentView.findViewById(R.id.prog_bar);
        Log.i(TAG, "onCreate");

        // Created before restoreState and before the observers below, because both use it.
        viewModel = createViewModel();

        if(savedInstanceState != null) {
            restoreState(savedInstanceState);
        }

        viewModel.getNavigation().observe(this, navAction -> handleNavigation(navAction));
        viewModel.getLoading().observe(this, busy -> setProgressVisibility(busy));
        viewModel.getErrorMessage().observe(this, message -> showToast(message));

         final String host = getIntent().getStringExtra("key_host_name");
         final String email = getIntent().getStringExtra("key_host_email");
        // Intent extras only fill values that are still null, so a view model retained across
        // recreation keeps the host and email it already holds.
        if(viewModel.getHost() == null) {
            viewModel.setHost(host);
        }
        if(viewModel.getEmail() == null) {
            viewModel.setEmail(email);
        }

        components = ((VeriApplication)getApplication()).getComponents();
        fragmentContainerId = R.id.fragment_container;
    }
    private void restoreState(Bundle savedInstanceState) {
        // getInt returns 0 when the key is missing, and 0 or any number outside 1 to 5 leaves the
        // step unset. For example, a saved 3 restores STEP_DATE. These numbers must match what
        // getStepNumber writes in onSaveInstanceState.
        int stepNum = savedInstanceState.getInt("key_step_num");
        CreateEventViewModel2.CreateStep createStep = null;
        switch (stepNum) {
            case 5:
                createStep = CreateEventViewModel2.CreateStep.STEP_CREATED;
                break;
            case 4:
                createStep = CreateEventViewModel2.CreateStep.STEP_EMAIL;
                break;
            case 3:
                createStep = CreateEventViewModel2.CreateStep.STEP_DATE;
                break;
            case 2:
                createStep = CreateEventViewModel2.CreateStep.STEP_NAME;
                break;
            case 1:
                createStep = CreateEventViewModel2.CreateStep.STEP_TYPE;
                break;
        }

        if(createStep != null) {
            viewModel.setStep(createStep);
        }

        // A missing key reads as false, so the flag is always set, even when nothing was saved for
        // it.
        boolean available = savedInstanceState.getBoolean("key_key_is_Hash_Available");
        viewModel.setCodeAvailable(available);

        CreateEventViewModel2.EventDraft draft = savedInstanceState.getParcelable("key_event_data");
        if(draft != null) {
            viewModel.setDraft(draft);
        }

        com.evlarix.veri.model.Event createdEvent =
                savedInstanceState.getParcelable("key_return_event");
        if(createdEvent != null) {
            viewModel.setCreatedEvent(createdEvent);
        }

        // Only a non-empty hash is restored, matching the check in onSaveInstanceState.
        String generatedHash = savedInstanceState.getString("key_generated_hash");
        if(!TextUtils.isEmpty(generatedHash)) {
            viewModel.setEventHash(generatedHash);
        }


    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        CreateEventViewModel2.CreateStep createStep = viewModel.getStep();
        // The number is written only when a step is set; restoreState treats a missing number as
        // no step.
        if(createStep != null) {
            outState.putInt("key_step_num", createStep.getStepNumber());
        }
        outState.putBoolean("key_key_is_Hash_Available", viewModel.isCodeAvailable());

        CreateEventViewModel2.EventDraft draft = viewModel.getDraft();
        if(draft != null) {
            outState.putParcelable("key_event_data", draft);
        }
        com.evlarix.veri.model.Event createdEvent = viewModel.getCreatedEvent();
        if(createdEvent != null) {
            outState.putParcelable("key_return_event", createdEvent);
        }
        String generatedCode = viewModel.getEventHash();
        if(!TextUtils.isEmpty(generatedCode)) {
            outState.putString("key_generated_hash", generatedCode);
        }

        super.onSaveInstanceState(outState);
    }
}
