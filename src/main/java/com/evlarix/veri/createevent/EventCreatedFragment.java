/*
 * Shows the final event-creation step, where the user can set a cover image for the created event
 * or open its guest list. Picking an image runs as a chain of activity results: pickImage launches
 * a picker, the picked image is rotated and sent to the crop screen, and the crop result is shown,
 * passed to the view model and followed by a photo scan. Auto sharing is stopped when picking
 * starts and restarted at each end point of that chain. The view model's image-file and
 * invite-guests streams drive the image view and the launch of GuestListActivity.
 */
package com.evlarix.veri.createevent;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.evlarix.veri.AppUtils;
import com.evlarix.veri.CrashlyticLifecycleListener;
import com.evlarix.veri.R;
import com.evlarix.veri.VeriLog;
import com.evlarix.veri.createevent.datetime.CreateEventViewModel2;
import com.evlarix.veri.guestlist.framework.GuestListActivity;
import com.evlarix.veri.misc.BitmapUtils;
import com.evlarix.veri.upload.AutoSharingService;
import com.evlarix.veri.upload.PhotoScanner;
import com.evlarix.veri.viewmodel.Event;
import com.soundcloud.android.crop.Crop;
import com.squareup.picasso.Callback;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import java.io.File;

public class EventCreatedFragment extends CreateEventBaseFragment {

    View addImageButton;
    ImageView eventImageView;
    /**
     * Set by pickImage and read after the crop result as the start of the scan window; as a plain
     * field it only holds for this fragment instance.
     */
    long captureStartTime;
    /**
     * Last cropped image file, built from the crop output Uri.
     */
    File eventImageFile;
    View inviteGuestsButton;

    final String tag = this.getClass().getSimpleName();
    /**
     * Request code for the picker. The crop result comes back with request code Crop.REQUEST_CROP instead and
     * is handled in onActivityResult.
     */
    final int selectPhotoRequestCode = 100;


    @Override
    public int getContentLayout() {
        return R.layout.create_event_created_layout;
    }

    @Override
    protected void performNext() {
    }

    @Override
    protected void onEventData(CreateEventViewModel2.EventDraft draft) {

    }

    @Override
    protected int getBackIconRes() {
        return R.drawable.close_x;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        CrashlyticLifecycleListener.attach(this);

        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Observed with the view lifecycle owner, which exists by this point, so the observers are
        // removed when the view is destroyed and added again when it is rebuilt.
        viewModel.getImageFile()
                .observe(getViewLifecycleOwner(), imageFile -> onImageReady(imageFile));

        viewModel.getInviteGuests()
                .observe(getViewLifecycleOwner(), this::openGuestList);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        eventImageView = view.findViewById(R.id.event_image_view);
        addImageButton = view.findViewById(R.id.add_image_button);
        inviteGuestsButton = view.findViewById(R.id.invite_guests_button);
        View buttonLayout = view.findViewById(R.id.button_layout);

        // Hides the base frame's next button.
        buttonLayout.setVisibility(View.GONE);

        addImageButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //authorize READ_EXTERNAL_STORAGE
                        if (ContextCompat.checkSelfPermission(
                                getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)
                                != PackageManager.PERMISSION_GRANTED) {
                            VeriLog.logInfo(tag, "storage permission not allowed yet");
                            // ActivityCompat asks through the activity, so the grant result is
                            // delivered to the activity rather than to this fragment, and
                            // pickImage is not called on this click.
                            ActivityCompat.requestPermissions(
                                    getActivity(),
                                    new String[] {Manifest.permission.READ_EXTERNAL_STORAGE},
                                    45002);
                        } else {
                            pickImage();
                        }
                    }
                });

        inviteGuestsButton.setOnClickListener(v -> onInviteGuestsClicked(v));
    }

    private void onInviteGuestsClicked(View v) {
        viewModel.inviteGuests();
    }

    private void openGuestList(Event event) {
        // A null request starts nothing. key_action is set to the contacts-invite action only when
        // canInvite is true; otherwise a null extra is put.
        CreateEventViewModel2.InviteGuestsRequest request =
                (CreateEventViewModel2.InviteGuestsRequest) event.getContentIfNotHandled();

        if(request != null) {
            Intent intent = new Intent(getContext(), GuestListActivity.class);
            intent.putExtra("key_event_id", request.eventId);
            intent.putExtra(
                    "key_source",
                    request.source);
            intent.putExtra("key_action", request.canInvite ? "action_contacts_invites" : null);

            getContext().startActivity(intent);
        }
    }

    private void onImageReady(File file) {
        loadEventImage(file);
    }

    private void loadEventImage(File file) {
        // NO_CACHE skips the memory-cache lookup and NO_STORE keeps the result out of the cache,
        // so a new image written to the same path is read from disk instead of showing a stale
        // copy.
        Picasso.with(getContext())
                .load(file)
                .placeholder(R.drawable.event_default_image)
                .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                .into(
                        eventImageView,
                        new Callback() {
                            @Override
                            public void onSuccess() {
                                Log.i(tag, "success loading event image");
                            }

                            @Override
                            public void onError() {
                                Log.i(tag, "error loading event image");
                            }
                        });
    }

    /**
     * captureStartTime marks the start of the window later passed to PhotoScanner.scanTimes. Auto
     * sharing is stopped here and restarted with startIfNeeded once a crop result arrives or when
     * no crop is started.
     */
    public void pickImage() {
        viewModel.trackUpdateImage();

        AutoSharingService.stopSharing(getContext());

        captureStartTime = System.currentTimeMillis();
        File imageFileForCamera = AppUtils.getTempImageFile();
        // getTempImageFile() can return null, and then a toast is shown, auto sharing is restarted
        // and no picker starts.
        if (imageFileForCamera != null) {
            VeriLog.logInfo(tag, "setting intent file path: " + imageFileForCamera.getAbsolutePath());
            Intent intent =
                    AppUtils.createImagePickerIntent(getContext(), imageFileForCamera);
            // The result comes back to this fragment's onActivityResult with
            // selectPhotoRequestCode.
            startActivityForResult(intent, selectPhotoRequestCode);
        } else {
            VeriLog.logError(
                    tag, "unable to create file for camera intent");
            Toast.makeText(
                    getContext(),
                    "Unable to read/write to external storage because it is not currently mounted",
                    Toast.LENGTH_LONG)
                    .show();
            AutoSharingService.startIfNeeded(getContext());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any code other than the picker's is either the crop result (Crop.REQUEST_CROP) or is only logged.
        if (requestCode != selectPhotoRequestCode) {

            // result of the crop screen
            if (requestCode == Crop.REQUEST_CROP) {
                PhotoScanner scanner;
                if (resultCode == Activity.RESULT_OK) {
                    VeriLog.logInfo(tag, "crop ok");
                    Uri avatarUri =
                            Crop.getOutput(data);
                    // The output Uri is expected to be the file Uri passed to Crop.of, built from
                    // viewModel.getCroppedImageFile().
                    eventImageFile = new File(avatarUri.getPath());
                    VeriLog.logInfo(tag, "avatarFile: " + eventImageFile.getAbsolutePath());

                    // force image reload
                    Picasso.with(getContext())
                            .invalidate(eventImageFile);
                    // Invalidating first drops any cached bitmap for this file, because a new crop
                    // can reuse the path of an earlier one.
                    Picasso.with(getContext())
                            .load(eventImageFile)
                            .into(eventImageView);

                    viewModel.updateImage(eventImageFile);

                    scanner =
                            new PhotoScanner(getContext());
                } else {
                    VeriLog.logInfo(tag, "user canceled crop");
                    AppUtils.refreshGallery(getContext());
                    scanner =
                            new PhotoScanner(getContext());
                }
                // Both crop outcomes scan the span from captureStartTime to now before auto
                // sharing restarts.
                scanner.scanTimes(captureStartTime, System.currentTimeMillis(), 0L, true);
                AutoSharingService.startIfNeeded(getContext());
            } else {
                VeriLog.logInfo(tag, "request is not select-photo");
            }
            return;
        }
        VeriLog.logInfo(tag, "select photo");
        if (resultCode == Activity.RESULT_OK) {
            VeriLog.logInfo(tag, "RESULT_OK");
            Uri tempUri = null;
            // A Uri in the returned intent means the gallery answered. Otherwise the camera is
            // assumed, and its photo is only found if getTempImageFile returns the same file that
            // pickImage gave to the picker.
            if (null != data && data.getData() != null) {
                VeriLog.logInfo(tag, "intent isn't null, returning from gallery");
                tempUri = data.getData();
            } else {
                VeriLog.logInfo(tag, "intent is null, returning from camera");
                File imageFileForCamera =
                        AppUtils.getTempImageFile();
                if (imageFileForCamera != null) {
                    tempUri = Uri.fromFile(imageFileForCamera);
                }
            }

            if (tempUri == null) {
                VeriLog.logError(tag, "error retrieving uri for image");
            } else {
                Log.i(tag, "tempImageUri: " + tempUri);
                // rotateToFile may return null, which leads to the toast below; otherwise the
                // rotated file is cropped at a 300 by 200 aspect, that is 3:2.
                tempUri = BitmapUtils.rotateToFile(getContext(), tempUri);
                if (tempUri != null) {
                    // android-crop starts only platform or support fragments, so the crop
                    // intent is started from this fragment directly with Crop.REQUEST_CROP.
                    startActivityForResult(
                            Crop.of(tempUri, Uri.fromFile(viewModel.getCroppedImageFile()))
                                    .withAspect(300, 200)
                                    .getIntent(getContext()),
                            Crop.REQUEST_CROP);
                    // Returns without restarting auto sharing, which stays stopped until the crop
                    // result arrives.
                    return;
                }
            }
            // Reached when no Uri was found or the rotation failed; auto sharing is still
            // restarted below.
            Toast.makeText(
                    getContext(), "Error retrieving image, try another", Toast.LENGTH_LONG)
                    .show();
        } else if (resultCode == Activity.RESULT_CANCELED) {
            VeriLog.logInfo(tag, "canceled");
            AppUtils.refreshGallery(getContext());
        } else {
            VeriLog.logInfo(tag, "other");
        }
        // Every outcome of the picker result except a started crop ends here and restarts auto
        // sharing.
        AutoSharingService.startIfNeeded(getContext());
    }
}
