/*
 * Runs the last create-event screen, where the user adds an event image or goes on to invite
 * guests. openImagePicker pauses AutoSharingService and launches a chooser that offers the gallery
 * or the camera. a(int, int, Intent) takes the picked image, rotates it upright and starts
 * cropping. The crop result is shown in eventImageView, stored in viewModel and followed by a
 * MediaScanner pass. Each way the pick flow ends restarts the sharing service; a successful
 * hand-off to cropping defers that until the crop result arrives. Guest invites go through
 * viewModel, and its InviteNavigation events open GuestListActivity.
 */
package com.evlarix.veri.createevent;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import c.d.a.C;
import c.d.a.J;
import c.d.a.x;

import com.soundcloud.android.crop.Crop;
import com.evlarix.veri.AppLogger;
import com.evlarix.veri.CrashlyticLifecycleListener;
import com.evlarix.veri.R;
import com.evlarix.veri.Utils;
import com.evlarix.veri.createevent.viewmodel.CreateEventViewModel2;
import com.evlarix.veri.guestlist.framework.GuestListActivity;
import com.evlarix.veri.misc.ImageProcessor;
import com.evlarix.veri.upload.AutoSharingService;
import com.evlarix.veri.upload.MediaScanner;

import java.io.File;

public class CreateEventImageFragment extends CreateEventBaseFragment {

    final String logTag = CreateEventImageFragment.class.getSimpleName();
    /**
     * Request code for the chooser. Results with any other code fall through to the other
     * branches.
     */
    final int selectPhotoRequestCode = 100;
    /**
     * Time the picker opened. It and the crop-result time bound the window given to
     * scanEventAndMark.
     */
    long photoPickStartTime;

    /**
     * File of the last successful crop, also handed to viewModel.setEventImageFile.
     */
    File avatarFile;
    ImageView eventImageView;
    View addImageButton;
    View inviteGuestsButton;

    @Override
    protected int getBackIconRes() {
        return R.drawable.close_x;
    }

    @Override
    public int getContentLayoutRes() {
        return R.layout.create_event_created_layout;
    }

    public void openImagePicker() {
        viewModel.onImagePickStarted();

        //stop the auto sharing service
        AutoSharingService.stop(o());

        // Stamped before launching, so files created while the picker and crop screens were open
        // fall inside the later scan window.
        photoPickStartTime = System.currentTimeMillis();

        //from gallery intent
        Intent selectIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // The gallery intent goes first into Intent.createChooser, and the camera intent is
        // offered through EXTRA_INITIAL_INTENTS.
        selectIntent.setType("image/*");

        //from camera
        Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);


        // The camera writes to this file through EXTRA_OUTPUT. The camera branch of the result
        // handler calls getTempImageFile again and expects it to name the same file.
        File tempFile = Utils.getTempImageFile();
        if (tempFile != null) {
            //set the output path
            AppLogger.logInfo(logTag, "setting intent file path: " + tempFile.getAbsolutePath());
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tempFile));

            //combined intent with an initial intent array (camera)
            Intent chooserIntent = Intent.createChooser(selectIntent, "Select or take a picture");
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{cameraIntent});

            //start, will pick what to do
            a(chooserIntent, selectPhotoRequestCode);
        } else {
            // Without a temp file the chooser is never launched, so the sharing service stopped
            // above is restarted here.
            AppLogger.logError(logTag, "unable to create file for camera intent");
            Toast.makeText(o(), "Unable to read/write to external storage because it is not currently mounted", Toast.LENGTH_LONG).show();
            AutoSharingService.startIfNeeded(o());
        }
    }

    @Override
    public void a(int requestCode, int resultCode, Intent intent) {
        super.a(requestCode, resultCode, intent);

        // super runs first, so the base class sees every result, including codes handled below.
        if (requestCode == selectPhotoRequestCode) {

            AppLogger.logInfo(logTag, "select photo");

            if(resultCode == Activity.RESULT_OK){

                AppLogger.logInfo(logTag, "RESULT_OK");

                // A gallery pick returns the image URI as the intent's data. A camera capture
                // saved through EXTRA_OUTPUT usually returns no data, so a missing intent or data
                // is treated as a camera result and reads the temp file.
                Uri tempImageUri = null;

                //check if from gallery or camera
                if (intent != null && intent.getData() != null) {
                    AppLogger.logInfo(logTag, "intent isn't null, returning from gallery");
                    tempImageUri = intent.getData();
                } else {
                    AppLogger.logInfo(logTag, "intent is null, returning from camera");
                    File tempFile = Utils.getTempImageFile();

                    if (tempFile != null) {
                        tempImageUri = Uri.fromFile(tempFile);
                    }
                }

                if (tempImageUri == null) {
                    AppLogger.logError(logTag, "error retrieving uri for image");
                } else {

                    // rotateToUpright may replace the URI. A null from it skips cropping and falls
                    // through to the error toast below.
                    Log.i(logTag, "tempImageUri: " + tempImageUri);

                    //rotate to upright if necessary
                    tempImageUri = ImageProcessor.rotateToUpright(o(), tempImageUri);

                    ///begin crop///
                    if (tempImageUri != null) {
                        // The crop writes to viewModel.getCropOutputFile, which the crop-result
                        // branch later reads back through its URI path.
                        Uri destination = Uri.fromFile(viewModel.getCropOutputFile());

                        Crop ac = Crop.of(tempImageUri, destination);

                        ac.a(300, 200);
                        ac.a(o(), this);
                        // Returning leaves the sharing service stopped until the crop result
                        // arrives.
                        return;
                    }
                }


                // Reached when no URI was found or rotation returned null.
                Toast.makeText(o(), "Error retrieving image, try another", Toast.LENGTH_LONG).show();
                AutoSharingService.startIfNeeded(o());

            } else if (resultCode == Activity.RESULT_CANCELED) {
                AppLogger.logInfo(logTag, "canceled");

                //scan temp file
                Utils.scanTempImage(o());
                // A cancelled pick also scans the temp image before sharing restarts. The other
                // result codes only restart sharing.
                AutoSharingService.startIfNeeded(o());

            } else {
                AppLogger.logInfo(logTag, "other");
                AutoSharingService.startIfNeeded(o());
            }
        } else if (requestCode == 6709) {
            //result of the crop screen
            if (resultCode == Activity.RESULT_OK) {
                AppLogger.logInfo(logTag, "crop ok");
                Uri croppedImageUri = Crop.b(intent);
                // The file is rebuilt from the URI's path, which matches the file URI made from
                // getCropOutputFile.
                avatarFile = new File(croppedImageUri.getPath());

                AppLogger.logInfo(logTag, "avatarFile: " + avatarFile.getAbsolutePath());

                C.a(o()).a(avatarFile);
                C.a(o()).b(avatarFile).a(eventImageView);

                //set recently picked file
                viewModel.setEventImageFile(avatarFile);

                // The scan runs only after the image is shown and stored.
                MediaScanner mediaScanner = new MediaScanner(o());
                mediaScanner.scanEventAndMark(photoPickStartTime, System.currentTimeMillis(), 0, true);
            } else {
                AppLogger.logInfo(logTag, "user canceled crop");

                //scan temp file
                Utils.scanTempImage(o());

                MediaScanner mediaScanner = new MediaScanner(o());
                mediaScanner.scanEventAndMark(photoPickStartTime, System.currentTimeMillis(), 0, true);
            }

            // The crop result paths restart sharing here. The picker's cancel and error paths
            // restart it themselves.
            AutoSharingService.startIfNeeded(o());
        } else {
            AppLogger.logInfo(logTag, "request is not select-photo");
        }
    }

    @Override
    public void a(View v, Bundle savedInstanceState) {
        super.a(v, savedInstanceState);

        eventImageView = v.findViewById(R.id.event_image_view);
        addImageButton = v.findViewById(R.id.add_image_button);
        inviteGuestsButton = v.findViewById(R.id.invite_guests_button);

        View buttonLayout = v.findViewById(R.id.button_layout);
        // This screen hides the button layout; its onNextClicked is empty.
        buttonLayout.setVisibility(View.GONE);

        // Adding an image goes through StoragePermissionListener rather than calling
        // openImagePicker directly.
        addImageButton.setOnClickListener(new StoragePermissionListener(this));
        inviteGuestsButton.setOnClickListener(view -> viewModel.inviteGuests());
    }

    @Override
    protected void bindEventData(CreateEventViewModel2.EventDraft draft) { }

    @Override
    public void b(Bundle savedInstanceState) {
        super.b(savedInstanceState);

        // loadImage runs on each emission of the view model's image file, not only after a crop
        // here.
        viewModel.getEventImageFile().a(I(), this::loadImage);

        viewModel.getInviteNavigation().a(I(), inviteNavEvent -> {
            // A consumed navigation event yields null, so GuestListActivity opens at most once per
            // event.
            CreateEventViewModel2.InviteNavigation nav = inviteNavEvent.getContentIfNotHandled();
            if (nav != null) {
                Intent intent = new Intent(o(), GuestListActivity.class);
                intent.putExtra("key_event_id", nav.eventId);
                intent.putExtra("key_source", nav.source);
                // key_action is always put, holding null when openContactsInvites is false.
                intent.putExtra("key_action", nav.openContactsInvites ? "action_contacts_invites" : null);

                o().startActivity(intent);
            }
        });
    }

    @Override
    public void c(Bundle savedInstanceState) {
        // Registered before super.c runs its setup.
        CrashlyticLifecycleListener.register(this);
        super.c(savedInstanceState);
    }

    @Override
    protected void onNextClicked() {

    }

    private void loadImage(File imageFile){
        // The request for the file carries the default event drawable, the NO_CACHE and NO_STORE
        // options and an ImageLoadCallback bound to this fragment.
        J builder = C.a(o()).b(imageFile);
        builder.a(R.drawable.event_default_image);
        builder.a(x.NO_CACHE, x.NO_STORE);
        builder.a(eventImageView, new ImageLoadCallback(this));
    }

}
