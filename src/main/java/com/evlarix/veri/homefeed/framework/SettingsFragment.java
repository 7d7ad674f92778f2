/*
 * Runs the settings screen by binding the views in settings_layout to a fragment-scoped
 * SettingsViewModel. Typing, switch toggles and clicks go to view model methods, and the view
 * model's LiveData values are written back into the same views. One-shot navigation events arrive
 * as integer action codes and are dispatched by ActionObserver to toasts, dialogs, activities,
 * logout or avatar upload. Changing the avatar runs as a chain: storage permission check, then
 * openImagePicker, then the picker result in onActivityResult, then a square crop request, and
 * finally the crop result, which saves a thumbnail and hands it to the view model. onAttach must
 * set hostActivity before onCreate uses it, and avatarStartTime is carried across recreation
 * through the instance state bundle.
 */
package com.evlarix.veri.homefeed.framework;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.soundcloud.android.crop.Crop;
import com.squareup.picasso.Picasso;
import com.evlarix.veri.AppUtils;
import com.evlarix.veri.CrashlyticLifecycleListener;
import com.evlarix.veri.HowItWorksActivity;
import com.evlarix.veri.R;
import com.evlarix.veri.StartActivity;
import com.evlarix.veri.VeriApplication;
import com.evlarix.veri.VeriLog;
import com.evlarix.veri.dialog.DeleteAccountDialog;
import com.evlarix.veri.dialog.PermissionsDialog;
import com.evlarix.veri.homefeed.settings.SettingsViewModel;
import com.evlarix.veri.misc.BitmapUtils;
import com.evlarix.veri.model.BannerConfig;
import com.evlarix.veri.model.SessionState;
import com.evlarix.veri.upload.AssetUploaderWorker;
import com.evlarix.veri.upload.AutoSharingService;
import com.evlarix.veri.upload.PhotoScanner;
import com.evlarix.veri.viewmodel.Event;

import java.io.File;

public class SettingsFragment extends Fragment {
    /**
     * Tag passed to every VeriLog call, taken from the runtime class so a subclass logs under its
     * own name.
     */
    final String logTag = getClass().getSimpleName();
    /**
     * Request code for the picker intent; onActivityResult uses it to tell the picker result apart
     * from Crop.REQUEST_CROP.
     */
    final int photoRequestCode = 100;
    /**
     * Assigned in onAttach by casting the context, so this fragment can only be attached to a
     * HomeActivity.
     */
    HomeActivity hostActivity;
    SettingsViewModel viewModel;
    /**
     * Wall-clock time when the picker was opened. After the crop result it becomes the start of
     * the window passed to PhotoScanner.scanTimes, and it is saved and restored so the window
     * survives recreation while the picker is open.
     */
    long avatarStartTime;
    boolean pendingChanges;
    TextView saveButton;
    RelativeLayout profileImageParent;
    View sendFeedbackLayout;
    SwitchCompat wifiSwitch;
    SwitchCompat notificationsSwitch;
    View logoutLayout;
    ScrollView scroller;
    View rateAppLayout;
    View sunsetPlanBanner;
    View learnLayout;
    TextView phoneNumberView;
    TextView countryCodeView;
    EditText fullNameEdit;
    EditText emailEdit;
    View sendSmsLayout;
    ImageView avatarView;
    View deleteAccountView;

    private void onDeleteAccountClicked(View view){
        viewModel.deleteAccount();
    }

    private void onRateAppClicked(View view){
        viewModel.onRateAppClick();
    }

    private void onFaqClicked(View view){
        viewModel.viewFaq();
    }

    private void onContactSupportClicked(View view){
        viewModel.onContactSupportClick();
    }

    private void onLearnClicked(View view){
        viewModel.onHowItWorksClick();
    }

    private void onLogoutClicked(View view){
        viewModel.logOut();
    }

    private void onLegalClicked(View view){
        viewModel.onLegalClick();
    }

    private void onSendFeedbackClicked(View view) {
        viewModel.provideFeedback();
    }

    private void onProfileImageClicked(View view){
        viewModel.onProfileImageClick();
    }

    private void onSendSmsClicked(View view){
        viewModel.resendVerification();
    }

    /**
     * Also fires when setNotificationsChecked sets the switch from an observer, so the view model
     * is told about values it published itself.
     */
    private void onNotificationsToggled(CompoundButton compoundButton, boolean newValue){
        viewModel.onNotificationsChanged(newValue);
    }

    /**
     * Like the notifications toggle, this runs for programmatic setChecked calls from
     * setWifiChecked as well as for user taps.
     */
    private void onWifiToggled(CompoundButton compoundButton, boolean newValue){
        viewModel.onWifiOnlyChanged(newValue);
    }

    /**
     * setText fires fullNameEdit's TextWatcher, so the view model's onNameChanged receives the
     * name it just published.
     */
    private void setFullName(String name){
        fullNameEdit.setText(name);
    }

    private void setPhoneNumber(String number){
        phoneNumberView.setText(number);
    }

    /**
     * setText triggers the TextWatcher on this field, which forwards the text to
     * onEmailChanged.
     */
    private void setEmailText(String email){
        emailEdit.setText(email);
    }

    /**
     * With a null file, loads the account's avatar through AppUtils at 300 by 300, keyed by the
     * session start time. With a file, Picasso's cache entry for it is invalidated first, because
     * the crop step rewrites the same my_avatar.jpg path and a cached copy would show the old
     * picture.
     */
    private void showAvatar(File photoFile){
        if(photoFile==null){
            AppUtils.loadAvatar(hostActivity,
                    viewModel.getAccountId(),
                    avatarView,
                    300,
                    300,
                    ((VeriApplication)hostActivity.getApplication()).getSessionStartTime());
        }else{
            Picasso.with(hostActivity).invalidate(photoFile);
            Picasso.with(hostActivity).load(photoFile).into(avatarView);
            avatarView.setBackgroundColor(0);
        }
    }

    /**
     * A null value is treated as false, so the resend row stays hidden until the view model says
     * otherwise.
     */
    private void setSendSmsVisible(Boolean value){
        if(value != null && value.booleanValue()){
            sendSmsLayout.setVisibility(View.VISIBLE);
        }else{
            sendSmsLayout.setVisibility(View.GONE);
        }
    }

    private void setNotificationsChecked(Boolean value){
        notificationsSwitch.setChecked(value);
    }

    private void setWifiChecked(Boolean value){
        wifiSwitch.setChecked(value);
    }

    /**
     * If the permission is granted, opens the picker straight away. Otherwise, when the view model
     * reports an earlier denial, it shows the explanatory PermissionsDialog; if not, it asks the
     * system directly. Both paths use request code 45002, and the direct request goes through the
     * activity, so its result reaches the activity rather than this fragment.
     */
    private void checkStoragePermission(){
        if(PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(hostActivity,
                Manifest.permission.READ_EXTERNAL_STORAGE))
        {
            // permission granted
            openImagePicker();
        }else{
            VeriLog.logInfo(logTag,"storage permission not allowed yet");
            if(viewModel.isPermissionDenied(Manifest.permission.READ_EXTERNAL_STORAGE)){
                // normal flow showing dialog
                PermissionsDialog fragment = new PermissionsDialog();
                fragment.configure(Manifest.permission.READ_EXTERNAL_STORAGE,
                        45002,
                        "Allow The Guest to use your phone\u2019s storage?",
                        "This lets The Guest store and access photos & videos on your phone and its SD card so you can share or upload.",
                        "settings");
                fragment.show(hostActivity.getSupportFragmentManager(), "perm_dialog");
            }else{
                ActivityCompat.requestPermissions(hostActivity,
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                        45002);
            }
        }
    }

    /**
     * Refreshes the view model's session on every resume. After 300 ms it hides the keyboard,
     * which may have opened for the first EditText. The banner subscription is then made again.
     */
    @Override
    public void onResume(){
        super.onResume();
        viewModel.setSession(hostActivity.getComponents());
        new Handler()
                .postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        InputMethodManager inputMgr = (InputMethodManager)
                                hostActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputMgr.hideSoftInputFromWindow(fullNameEdit.getWindowToken(),
                                InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                }, 300);
        observeSunsetBanner();
    }

    /**
     * Returns without subscribing when the shared SessionState is inactive, so once the banner has
     * been closed it stays closed on later resumes. The observer is bound to this fragment's
     * lifecycle.
     */
    private void observeSunsetBanner(){
        VeriApplication app = (VeriApplication)getActivity().getApplication();
        final SessionState sessionState = app.sessionState;
        if(!sessionState.getActive()){ return; }
        app.bannerLive.observe(this, new Observer<BannerConfig>(){

            @Override
            public void onChanged(BannerConfig bannerConfig) {
                showBanner(bannerConfig);
            }
            public void showBanner(BannerConfig bannerConfig){

                // A config that is not visible only skips the update; it does not hide a banner
                // that is already showing.
                if(!bannerConfig.isVisible()) return;
                AppCompatTextView textView = (AppCompatTextView)sunsetPlanBanner.findViewById(R.id.description);
                textView.setText(bannerConfig.getText());
                sunsetPlanBanner.setVisibility(View.VISIBLE);
                sunsetPlanBanner.findViewById(R.id.close).setOnClickListener(view -> hideBanner(sessionState, view));

            }
            // Clearing the shared active flag is what makes observeSunsetBanner return early from
            // now on, not just hiding the view for this instance.
            private void hideBanner(SessionState sessionState, View view){
                sessionState.setActive(false);
                sunsetPlanBanner.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onPause(){
        super.onPause();
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        VeriLog.logInfo(logTag,"onDestroy");
    }

    /**
     * Observers registered in onCreate write into the view fields assigned here. LiveData delivers
     * values only once the owner is at least started, which is after this method has run.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        if(savedInstanceState != null){
            VeriLog.logInfo(logTag,"restoring instance state");
            // Restores the picker start time saved in onSaveInstanceState, so a crop result after
            // recreation still scans from the right moment.
            avatarStartTime = savedInstanceState.getLong("avatar_start_time");
        }
        // Inflating with a null root means the layout_* attributes of the layout's root element
        // are not applied.
        View parent = inflater.inflate(R.layout.settings_layout, null);
        saveButton = (TextView)parent.findViewById(R.id.save_button);
        saveButton.setOnClickListener(new SaveClickListener());
        pendingChanges = false;
        sendFeedbackLayout = parent.findViewById(R.id.send_feedback_layout);
        sendFeedbackLayout.setOnClickListener((View view) -> onSendFeedbackClicked(view));
        wifiSwitch = (SwitchCompat)parent.findViewById(R.id.wifi_switch);
        wifiSwitch.setOnCheckedChangeListener((CompoundButton view, boolean b) -> onWifiToggled(view, b));
        notificationsSwitch = (SwitchCompat)parent.findViewById(R.id.notifications_switch);
        notificationsSwitch.setOnCheckedChangeListener((CompoundButton view, boolean b) -> onNotificationsToggled(view, b));
        scroller = (ScrollView)parent.findViewById(R.id.scroller);
        profileImageParent = (RelativeLayout)parent.findViewById(R.id.profile_image_parent_layout);
        logoutLayout = parent.findViewById(R.id.logout_layout);
        parent.findViewById(R.id.settings_back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hostActivity.onBackPressed();
            }
        });
        deleteAccountView = parent.findViewById(R.id.delete_account_text_view);
        deleteAccountView.setOnClickListener((View view) -> onDeleteAccountClicked(view));
        logoutLayout.setOnClickListener((View view) -> onLogoutClicked(view));
        parent.findViewById(R.id.faq_layout).setOnClickListener((View view) -> onFaqClicked(view) );
        parent.findViewById(R.id.contact_support_layout).setOnClickListener((View view) -> onContactSupportClicked(view) );
        learnLayout = parent.findViewById(R.id.learn_layout);
        learnLayout.setOnClickListener((View view) -> onLearnClicked(view));
        rateAppLayout = parent.findViewById(R.id.rateapp_layout);
        rateAppLayout.setOnClickListener((View view) -> onRateAppClicked(view));
        parent.findViewById(R.id.legal).setOnClickListener((View view) -> onLegalClicked(view) );
        emailEdit = (EditText)parent.findViewById(R.id.email_edit_view);
        // Forwards every change, including programmatic setText from setEmailText, so the view
        // model always holds the field's current text.
        emailEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                viewModel.onEmailChanged(editable.toString());
            }
        });
        // Done on the keyboard hides it and clears focus, as handled in DoneActionListener.
        emailEdit.setOnEditorActionListener(new DoneActionListener());
        fullNameEdit = (EditText)parent.findViewById(R.id.fullname_edit_view);
        fullNameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                String newName = editable.toString();
                viewModel.onNameChanged(newName);
            }
        });
        fullNameEdit.setOnEditorActionListener(new DoneActionListener());
        sendSmsLayout = parent.findViewById(R.id.send_sms_layout);
        sendSmsLayout.setOnClickListener((View view) -> onSendSmsClicked(view));
        phoneNumberView = (TextView)parent.findViewById(R.id.phone_number_edit_text_view);
        countryCodeView = (TextView)parent.findViewById(R.id.phone_number_country_code_text_view);
        avatarView = (ImageView)parent.findViewById(R.id.avatar_view);
        sunsetPlanBanner = parent.findViewById(R.id.sunset_plan_banner);
        profileImageParent.setOnClickListener((View view) -> onProfileImageClicked(view) );
        return parent;
    }

    public void openImagePicker(){
        // Auto sharing is stopped while picking; startIfNeeded is called once the picker or the
        // crop step reports back.
        AutoSharingService.stopSharing(hostActivity);
        // Recorded before launching so the scan window starts before any photo the camera may
        // take.
        avatarStartTime = System.currentTimeMillis();
        File photoFile = AppUtils.getTempImageFile();
        if(photoFile != null){
            VeriLog.logInfo(logTag,"setting intent file path: " + photoFile.getAbsolutePath());
            // The temp file path is put into the intent so a camera capture is written there. On
            // return, onActivityResult finds the image again through the same
            // AppUtils.getTempImageFile call.
            Intent intent = AppUtils.createImagePickerIntent(hostActivity, photoFile);
            startActivityForResult(intent, photoRequestCode);
        }else{
            VeriLog.logError(logTag,"unable to create file for camera intent");
            Toast.makeText(hostActivity, "Unable to read/write to external storage because it is not currently mounted", Toast.LENGTH_LONG).show();
            AutoSharingService.startIfNeeded(hostActivity);
        }
    }

    /**
     * Builds a custom title view so the title can have its own size and padding: 15dp on three
     * sides and 5dp below. The body string is run through Linkify for email addresses, and
     * LinkMovementMethod is what makes those links respond to taps.
     */
    private void showDeleteWarning(){
        TextView titleView = new TextView(hostActivity);
        titleView.setText("Warning!");
        titleView.setTextSize(24.0f);
        int padding = AppUtils.dpToPx(15.0f, hostActivity);
        titleView.setPadding(padding, padding, padding, AppUtils.dpToPx(5.0f, hostActivity));
        TextView contentView = new TextView(hostActivity);
        SpannableString span= new SpannableString(getResources().getString(R.string.host_delete_text));
        Linkify.addLinks(span, Linkify.EMAIL_ADDRESSES);
        contentView.setPadding(AppUtils.dpToPx(15.0f, hostActivity), 0, AppUtils.dpToPx(15.0f, hostActivity), 0);
        contentView.setText(span);
        contentView.setMovementMethod(LinkMovementMethod.getInstance());
        new AlertDialog.Builder(hostActivity)
                .setCustomTitle(titleView)
                .setView(contentView)
                .setPositiveButton("OK", null)
                .show();
    }

    /**
     * Yes does not delete anything directly; it opens DeleteAccountDialog to carry on. No just
     * dismisses.
     */
    private void confirmDeleteAccount(){
        new AlertDialog.Builder(hostActivity)
                .setTitle("Warning!")
                .setMessage("Are you sure you want to delete your account? Deleting your account is irreversible. All of the photos and videos that you have shared will be permanently deleted and your event hosts will no longer have access to them :(")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        new DeleteAccountDialog().show(hostActivity.getSupportFragmentManager(),"delete_dialog");
                    }
                }).setNegativeButton("No", null)
                .show();
    }

    /**
     * Posting through saveButton runs the close on the UI thread after SettingsViewModel.timeoutMs
     * milliseconds.
     */
    private void closeDrawerDelayed(){
        saveButton.postDelayed(new Runnable() {
            @Override
            public void run() {
                hostActivity.closeSettingsDrawer();
            }
        }, SettingsViewModel.timeoutMs);
    }

    /**
     * Each picker outcome that does not go on to a crop restarts auto sharing here. The crop
     * branch always restarts it once the scan has been started, which balances the stopSharing in
     * openImagePicker.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent){
        super.onActivityResult(requestCode, resultCode, intent);
        if(requestCode == photoRequestCode) {
            VeriLog.logInfo(logTag, "select photo");
            if (resultCode == Activity.RESULT_OK) {
                Uri fullImageUri = null;
                VeriLog.logInfo(logTag, "RESULT_OK");
                // The camera returns no data URI, so the image is read back from the temp file
                // passed to the picker. A gallery pick returns its URI in the intent.
                if (intent == null || intent.getData() == null) {
                    VeriLog.logInfo(logTag, "intent is null, returning from camera");
                    // if opening camera, we are unable to get the uri from the intents data
                    File image = AppUtils.getTempImageFile();
                    if (image != null) {
                        fullImageUri = Uri.fromFile(image);
                    }
                } else {
                    VeriLog.logInfo(logTag, "intent isn't null, returning from gallery");
                    fullImageUri = intent.getData();
                }

                if (fullImageUri == null) {
                    VeriLog.logError(logTag, "error retrieving uri for image");
                    Toast.makeText(hostActivity, "Error retrieving image, try another", Toast.LENGTH_LONG).show();
                    AutoSharingService.startIfNeeded(hostActivity);
                } else {
                    // Asks for a square crop written to a file named cropped in the cache
                    // directory; its result comes back under Crop.REQUEST_CROP.
                    startActivityForResult(Crop.of(fullImageUri, Uri.fromFile(new File(hostActivity.getCacheDir(), "cropped"))).asSquare().getIntent(hostActivity), Crop.REQUEST_CROP);
                }
            } else if(resultCode == Activity.RESULT_CANCELED){
                VeriLog.logInfo(logTag,"canceled");
                AppUtils.refreshGallery(hostActivity);
                AutoSharingService.startIfNeeded(hostActivity);
            }else{
                VeriLog.logInfo(logTag, "other");
                AutoSharingService.startIfNeeded(hostActivity);
            }
        } else if(requestCode == Crop.REQUEST_CROP){
            PhotoScanner scanner;
            if(resultCode == Activity.RESULT_OK){
                VeriLog.logInfo(logTag, "crop ok");
                Uri photoUri = Crop.getOutput(intent);
                // The thumbnail always overwrites the same file in app storage. setPhotoFile then
                // fires the photo observer, which calls showAvatar with this file.
                File avatarFile = new File(hostActivity.getFilesDir(),"my_avatar.jpg");
                BitmapUtils.saveThumbnail(hostActivity, photoUri, avatarFile);
                VeriLog.logInfo(logTag, "avatarFile: " + avatarFile.getAbsolutePath());
                viewModel.setPhotoFile(avatarFile);
                scanner = new PhotoScanner(hostActivity);
            }else{
                VeriLog.logInfo(logTag, "user canceled crop");
                AppUtils.refreshGallery(hostActivity);
                scanner = new PhotoScanner(hostActivity);
            }

            // Scans from the moment the picker opened until now, whether or not the crop
            // succeeded.
            scanner.scanTimes(avatarStartTime, System.currentTimeMillis(), 0, true);
            AutoSharingService.startIfNeeded(hostActivity);
        }else{
            VeriLog.logInfo(logTag, "request is not select-photo");
        }
    }


    @Override
    public void onAttach(Context context){
        super.onAttach(context);
        // Registers this fragment with CrashlyticLifecycleListener before hostActivity is
        // assigned.
        CrashlyticLifecycleListener.attach(this);
        // A ClassCastException here means the host is not a HomeActivity.
        hostActivity = (HomeActivity)context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // Needs hostActivity, which is set in onAttach(Context), to be assigned before this runs.
        viewModel = ViewModelProviders.of(this).get(SettingsViewModel.class);
        viewModel.setSession(hostActivity.getComponents());
        // Enables Save only for a non-null true; null or false greys it out and disables it.
        Observer<Boolean> saveButtonUpdater = new Observer<Boolean>(){

            @Override
            public void onChanged(Boolean aBoolean) {
                updateSaveButton(aBoolean);
            }

            private void updateSaveButton(Boolean hasChanges){
                if(hasChanges != null && hasChanges.booleanValue()){
                    saveButton.setTextColor(getResources().getColor(R.color.main_blue));
                    saveButton.setEnabled(true);
                }else{
                    saveButton.setTextColor(getResources().getColor(R.color.options_menu_gray));
                    saveButton.setEnabled(false);
                }
            }
        };
        // All observers use this fragment as lifecycle owner and run on the main thread whenever
        // the matching LiveData changes.
        viewModel.getName().observe(this, (String name)->{setFullName(name);});
        viewModel.getPhoneNumber().observe(this, (String number)->{setPhoneNumber(number);});
        viewModel.getPhoneCode().observe(this, (String code)->{setCountryCode(code);});
        viewModel.getHasChanges().observe(this, saveButtonUpdater);
        viewModel.getEmail().observe(this, email->{setEmailText(email);});
        viewModel.getPhotoFile().observe(this, (File file)->{showAvatar(file);});
        viewModel.getNavigationEvents().observe(this, new ActionObserver());
        viewModel.getResendVerificationVisible().observe(this, (Boolean visible)->{setSendSmsVisible(visible);});
        viewModel.getWifiOnly().observe(this, (Boolean wifiOnly)->{setWifiChecked(wifiOnly);});
        viewModel.getNotificationsEnabled().observe(this, (Boolean notificationsEnabled)->{setNotificationsChecked(notificationsEnabled);});
        viewModel.getErrorMessage().observe(this, (String message)->{showToastMessage(message);});

    }

    /**
     * Compares case-insensitively against two string resources. Example: a message equal to
     * phone_already_taken, in any letter case, is replaced by phone_already_taken_message. A match
     * with phone_not_confirmed becomes empty, and an empty message shows no toast.
     */
    private void showToastMessage(String message){
        if(message == null) return;
        if(message.equalsIgnoreCase(hostActivity.getString(R.string.phone_already_taken))){
            message = hostActivity.getString(R.string.phone_already_taken_message);
        }else if(message.equalsIgnoreCase(hostActivity.getString(R.string.phone_not_confirmed))){
            // not-confirmed errors are not shown
            message="";
        }
        if(!message.equalsIgnoreCase(""))
            Toast.makeText(hostActivity, message, Toast.LENGTH_LONG).show();
    }

    private void setCountryCode(String code){
        countryCodeView.setText(code);
    }

    /**
     * Only delegates to the view model; any reaction comes back through the navigation events.
     */
    public void onBackPressed(){
        viewModel.onBackPressed();
    }

    @Override
    public void onSaveInstanceState(Bundle out){
        VeriLog.logInfo(logTag,"saving instance state");
        super.onSaveInstanceState(out);
        // Pairs with the restore in onCreateView(LayoutInflater, ViewGroup, Bundle); the key must match
        // "avatar_start_time" there.
        out.putLong("avatar_start_time", avatarStartTime);
    }

    /**
     * Consumes only IME_ACTION_DONE by returning true. Other actions return false so the default
     * editor handling still runs.
     */
    private class DoneActionListener implements TextView.OnEditorActionListener {
        @Override
        public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                InputMethodManager inputMgr = (InputMethodManager)
                        hostActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMgr.hideSoftInputFromWindow(textView.getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
                textView.clearFocus();
                return true;
            }
            return false;
        }

    }

    /**
     * Stops the auto sharing service and, on API 21 and up where JobScheduler exists, cancels the
     * job with id 1. It then finishes the host and starts StartActivity with CLEAR_TOP.
     */
    private void logout(){
        hostActivity.stopService(new Intent(hostActivity, AutoSharingService.class));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            JobScheduler scheduler = (JobScheduler)hostActivity.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            scheduler.cancel(1);
        }
        hostActivity.finish();
        Intent intent = new Intent(hostActivity, StartActivity.class);
        intent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The fragment's startActivity still works here because finish only schedules the host's
        // teardown.
        startActivity(intent);
    }

    /**
     * Not cancelable, so the user has to answer. Yes asks the view model to discard the edits; No
     * closes the dialog and keeps them.
     */
    private void confirmDiscardChanges(){
        AlertDialog.Builder builder = new AlertDialog.Builder(hostActivity);
        builder.setCancelable(false);
        builder.setTitle("Wait!");
        builder.setMessage("You've made changes. Discard changes and go back?")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        viewModel.discardChanges();
                    }
                }).setNegativeButton("No", null)
                .show();
    }


    /**
     * Turns the view model's integer action codes into UI work. A null event or null content is
     * skipped, and a code with no matching case does nothing.
     */
    private class ActionObserver implements Observer<Event<Integer>>{
        @Override
        public void onChanged(Event<Integer> pendingAction) {
            handleEvent(pendingAction);
        }

        public void handleEvent(Event<Integer> event){
            if(event == null) return;
            Integer action = event.getContentIfNotHandled();
            if(action == null) return;

            // Each case runs only what its body shows. Several cases open dialogs whose buttons
            // call back into the view model, for example the discard confirmation and the delete
            // account prompt.
            switch(action){
                case 17:
                    Toast.makeText(hostActivity, "Settings Saved!", Toast.LENGTH_LONG).show();
                    break;
                case 9:
                    hostActivity.startActivity(AppUtils.createRateAppIntent(hostActivity));
                    break;
                case 8:
                    Intent intent = new Intent(getContext(), HowItWorksActivity.class);
                    startActivity(intent);
                    break;
                case 3:
                    AppUtils.openFeedbackForm(hostActivity);
                    break;
                case 6:
                    AppUtils.openUrl(hostActivity, hostActivity.getResources().getString(R.string.faq_url));
                    break;
                case 7:
                    AppUtils.sendFeedbackEmail(hostActivity, viewModel.getAccountId());
                    break;
                case 5:
                    logout();
                    break;
                case 20:
                    confirmDiscardChanges();
                    break;
                case 1:
                    showDeleteWarning();
                    break;
                case 2:
                    confirmDeleteAccount();
                    break;
                case 4:
                    Toast.makeText(hostActivity, R.string.general_api_err, Toast.LENGTH_SHORT).show();
                    break;
                case 13:
                    Toast message = Toast.makeText(hostActivity, "We just sent you a text to confirm your account!", Toast.LENGTH_LONG);
                    message.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                    message.show();
                    break;
                case 19:
                    Toast.makeText(hostActivity, "Please enter a valid email, or none", Toast.LENGTH_SHORT).show();
                    break;
                case 14:
                    checkStoragePermission();
                    break;
                case 18:
                    // Uses the stored account's wifiOnly value from the user repo, not the
                    // switch's current state.
                    AssetUploaderWorker.scheduleUpload(hostActivity.getUserRepo().getAccount().wifiOnly,
                            "The Guest");
                    break;
                case 21:
                    hostActivity.closeSettingsDrawer();
                    break;
                case 15:
                    // Uploads the file currently held by the view model's photo LiveData. The
                    // session start time is then reset, and that time is what showAvatar's
                    // null-file branch passes to loadAvatar.
                    AppUtils.uploadAvatar(viewModel.getPhotoFile().getValue(),
                            hostActivity,
                            hostActivity.getComponents().getStorage(),
                            viewModel.getAccountId());
                    VeriApplication app = (VeriApplication)hostActivity.getApplication();
                    app.resetSessionStartTime();
                    break;
                case 16:
                    closeDrawerDelayed();
                    break;
                case 12:
                    // getContext is checked because the event can arrive while the fragment is
                    // detached.
                    Context context = getContext();
                    if(context != null){
                        startActivity(new Intent(context,LegalActivity.class));
                    }
            }
        }
    }

    /**
     * Hides the keyboard and clears focus on the name field before saving. It then passes the
     * current text of both fields and the states of both switches to save; the outcome comes back
     * through the navigation events and the hasChanges observer.
     */
    private class SaveClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            InputMethodManager inputMgr = (InputMethodManager)
                    hostActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMgr.hideSoftInputFromWindow(fullNameEdit.getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
            fullNameEdit.clearFocus();
            viewModel.save(fullNameEdit.getText().toString(),
                    emailEdit.getText().toString(),
                    wifiSwitch.isChecked(),
                    notificationsSwitch.isChecked()
            );
        }
    }
}
