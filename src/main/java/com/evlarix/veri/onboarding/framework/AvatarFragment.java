/*
 * Runs the onboarding step where the user types a full name and picks an avatar image, then
 * submits signup through the view model. Tapping the avatar, the plus icon or the camera icon runs
 * openAvatarPicker. If storage permission is already granted it goes straight to openCamera;
 * otherwise it asks for the permission, and OnboardingActivity hands the result to PermissionUtil
 * with a callback that calls openCamera. The picked image (request 101) is sent to the Crop
 * library, and the crop result becomes a thumbnail file whose path goes to viewModel.addAvatar.
 * Signup state then comes back through updateAvatar, which shows the image and sets the Next
 * button's look.
 */
package com.evlarix.veri.onboarding.framework;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.soundcloud.android.crop.Crop;
import com.evlarix.veri.AppUtils;
import com.evlarix.veri.CrashlyticLifecycleListener;
import com.evlarix.veri.R;
import com.evlarix.veri.VeriLog;
import com.evlarix.veri.dialog.PermissionsDialog;
import com.evlarix.veri.misc.BitmapUtils;
import com.evlarix.veri.onboarding.viewmodel.OnboardingViewModel;
import com.evlarix.veri.upload.PhotoScanner;

import java.io.File;

public class AvatarFragment extends BaseOnboardingFragment {

    final String tag = getClass().getSimpleName();

    View plusIcon;
    TextView addPhotoText;
    View camIcon;
    ImageView avatarView;
    EditText nameEdit;
    View nextButton;
    /**
     * Uri of the image last handed to the cropper, kept so a crop error can still build the avatar
     * from the uncropped picture; null until a pick succeeds and held only in memory.
     */
    private Uri cropSourceUri;

    /**
     * Submits on every click whatever the state; only the button's background, set in updateAvatar
     * from signupReady, shows whether signup is ready.
     */
    private void onNextClicked(View v) {
        viewModel.submitSignup();
    }

    private void openAvatarPicker() {
        // Checked on every tap, so a permission the user revokes later is asked for again.
        int permission = ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE);
        Log.i(tag, "permission storage currently: " + permission);

        if (permission != PackageManager.PERMISSION_GRANTED) {
            // start permissions dialog
            VeriLog.logInfo(tag, "storage permission not allowed yet");
            // A denial recorded earlier in the user repo chooses the explaining PermissionsDialog;
            // otherwise the system prompt is shown directly. Both are given request code 45001,
            // the code OnboardingActivity.onRequestPermissionsResult matches before it reopens the
            // camera.
            if (activity.appComponent.getUserRepo().isPermissionDenied(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                // show rationale
                PermissionsDialog rfdd = new PermissionsDialog();
                rfdd.configure(Manifest.permission.READ_EXTERNAL_STORAGE, 45001,
                        "Allow Nuvio to use your phone\u2019s storage?",
                        "This lets Nuvio store and access photos & videos on your phone and its SD card so you can share or upload.",
                        "onboarding");
                rfdd.show(activity.getSupportFragmentManager(), "perm_dialog");
            } else {
                // show permission dialog
                ActivityCompat.requestPermissions(
                        activity,
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                        45001);
            }
        } else {
            openCamera();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(tag, "onCreate");

        View layout = inflater.inflate(R.layout.onboarding_avatar_fragment, container, false);

        plusIcon = layout.findViewById(R.id.avatar_plus_icon);
        camIcon = layout.findViewById(R.id.avatar_cam_img);
        addPhotoText = layout.findViewById(R.id.add_photo_tv);

        nameEdit = layout.findViewById(R.id.full_name_edit_text);
        nameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Sends the full current text after every edit, so the view model always holds the
                // latest name, including an empty string after the field is cleared.
                viewModel.onNameEntered(s.toString());
            }
        });
        nameEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the Done action is consumed: the keyboard closes and focus leaves the
                // field. Any other action returns false so the editor's default handling still
                // runs.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    hideKeyboard();
                    v.clearFocus();
                    return true;
                }

                return false;
            }
        });

        // set signup
        nextButton = layout.findViewById(R.id.next_button);
        nextButton.setOnClickListener(v -> onNextClicked(v));

        avatarView = layout.findViewById(R.id.avatar_view);
        // The avatar image and both icons open the same picker, so the whole avatar area responds
        // to taps.
        avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAvatarPicker();
            }
        });

        plusIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAvatarPicker();
            }
        });
        camIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAvatarPicker();
            }
        });

        avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAvatarPicker();
            }
        });

        return layout;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CrashlyticLifecycleListener.attach(this);

        // Runs each time the fragment is created, before any view exists, so signup state is set
        // up before onActivityCreated starts observing it.
        viewModel.startSignup();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Public so OnboardingActivity can call it after a permission result. The temp file is built
     * into the picker intent so a camera capture can be written there, and onActivityResult asks
     * AppUtils for the same file when no data Uri comes back. A null file means storage could not
     * be used; then only a toast is shown and nothing is launched.
     */
    public void openCamera() {
        File tempImageFile = AppUtils.getTempImageFile();
        if (tempImageFile != null) {
            VeriLog.logInfo(tag, "setting intent file path: " + tempImageFile.getAbsolutePath());

            Intent i = AppUtils.createImagePickerIntent(activity, tempImageFile);

            // Request code 101 is the one onActivityResult treats as the picker result.
            startActivityForResult(i, 101);
        } else {
            VeriLog.logError(tag, "unable to create file for camera intent");
            Toast.makeText(activity, "Unable to read/write to external storage because it is not currently mounted", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i(tag, "onActivityResult");
        /* the expected flow is as follows:
            - selecting from camera or gallery, on finish, crop selected image
            - save this cropped file for our avatar
         */
        if (requestCode == 101) {
            VeriLog.logInfo(tag, "returning from select photo with result: " + resultCode);
            if (resultCode == Activity.RESULT_OK) {
                Uri result = null;

                // A gallery pick returns its Uri in the intent; a camera capture returns none, so
                // the temp file given to the intent in openCamera is used instead.
                if (data != null && data.getData() != null) {
                    VeriLog.logInfo(tag, "intent isn't null, returning from gallery");
                    result = data.getData();
                } else {
                    // try temp file name
                    VeriLog.logInfo(tag, "intent is null, returning from camera");
                    File tempImageFile = AppUtils.getTempImageFile();
                    if (tempImageFile != null) {
                        result = Uri.fromFile(tempImageFile);
                    } else {
                        VeriLog.logInfo(tag, "received null temp image file");
                    }
                }

                if (result == null) {
                    VeriLog.logError(tag, "error retrieving uri for image");
                    Toast.makeText(activity, "Error retrieving image, try another", Toast.LENGTH_LONG).show();
                } else {
                    VeriLog.logInfo(tag, "starting crop with temp img uri: " + result);
                    cropSourceUri = result;
                    // The crop output is always the cache file named cropped, so each crop
                    // overwrites the last one; asSquare fixes the crop at a 1:1 ratio.
                    startActivityForResult(Crop.of(result, Uri.fromFile(new File(activity.getCacheDir(), "cropped"))).asSquare().getIntent(activity), Crop.REQUEST_CROP);
                }

            } else {
                // image not picked
                AppUtils.refreshGallery(activity);
            }
        } else if (requestCode == Crop.REQUEST_CROP) {
            if (resultCode == Activity.RESULT_OK) {
                VeriLog.logInfo(tag, "crop ok");
                // Both this branch and the crop-error fallback write my_avatar.jpg in the files
                // directory, so a new avatar replaces the old file and the view model only gets
                // its path.
                Uri result = Crop.getOutput(data);

                // generate file
                File myThumb = new File(activity.getFilesDir(), "my_avatar.jpg");

                BitmapUtils.saveThumbnail(activity, result, myThumb);
                VeriLog.logInfo(tag, "cropped avatar file: " + myThumb.getAbsolutePath());

                viewModel.addAvatar(myThumb.getAbsolutePath());
            } else {
                VeriLog.logInfo(tag, "crop result not ok, code: " + resultCode);
                // Only RESULT_ERROR falls back to the uncropped source; a cancelled crop leaves
                // the current avatar as it is.
                if (resultCode == Crop.RESULT_ERROR) {
                    VeriLog.logError(tag, "crop RESULT ERROR");
                    if (Crop.getError(data) != null) {
                        VeriLog.logError(tag, "crop error: " + Crop.getError(data).getMessage());
                    } else {
                        VeriLog.logError(tag, "crop error object null, can't show message");
                    }

                    // On a crop error, the thumbnail is made from the uncropped source image
                    // instead.
                    Uri result = cropSourceUri;
                    // Null when no pick has succeeded in this fragment instance, for example after
                    // the fragment was re-created between the pick and the crop.
                    if (result != null) {
                        // generate file
                        File myThumb = new File(activity.getFilesDir(), "my_avatar.jpg");
                        BitmapUtils.saveThumbnail(activity, result, myThumb);
                        viewModel.addAvatar(myThumb.getAbsolutePath());
                    }
                }
            }
        }

        PhotoScanner photoScanner = new PhotoScanner(activity);
        // Runs after every activity result, including cancelled picks and unknown request codes,
        // over the window from viewModel.getStartTime() to now.
        photoScanner.scanTimes(viewModel.getStartTime(), System.currentTimeMillis(), 0L, true);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The fragment needs OnboardingActivity's appComponent, button drawables and fragment
        // manager, so being hosted by any other activity throws ClassCastException here.
        activity = (OnboardingActivity) context;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Tied to the view lifecycle owner, so the observer goes away with the view and a new view
        // gets a fresh one, rather than updating views that no longer exist.
        viewModel.getSignupLive().observe(this.getViewLifecycleOwner(), this::updateAvatar);
    }

    /**
     * The icons are hidden only once a path is present; a later state with a null path leaves the
     * last image and hidden icons as they were. The file is decoded again on every state change.
     */
    private void updateAvatar(OnboardingViewModel.SignupState signupState) {
        if (signupState != null) {
            VeriLog.logInfo(tag, "setting avatar view: " + signupState.avatarPath);
            if (signupState.avatarPath != null) {
                Bitmap avatarBitmap = BitmapFactory.decodeFile(signupState.avatarPath);
                avatarView.setImageBitmap(avatarBitmap);

                avatarView.setBackgroundColor(Color.TRANSPARENT);
                plusIcon.setVisibility(View.GONE);
                camIcon.setVisibility(View.GONE);
            }
            // Only the background changes here; the button's click listener stays active either
            // way.
            nextButton.setBackground(signupState.signupReady ? activity.enabledButtonBackground : activity.disabledButtonBackground);

            // showProgress switches the add-photo label to the medium font and red color, and no
            // branch here switches it back.
            if (signupState.showProgress) {
                addPhotoText.setTypeface(ResourcesCompat.getFont(getContext(), R.font.lato_medium));
                addPhotoText.setTextColor(getResources().getColor(R.color.veri_red_2));
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        // Focus and keyboard go to the name field each time the fragment becomes visible, before
        // the superclass call.
        nameEdit.requestFocus();
        showKeyboard(nameEdit);
        super.onStart();
    }
}
