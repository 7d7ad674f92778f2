/*
 * Invites the user to share the photos and videos taken within an event's time window. The static
 * show method needs READ_EXTERNAL_STORAGE to be granted, counts media between the event's start
 * and end with PhotoScanner, and adds the dialog only when at least one photo or video was found.
 * It passes the event, a filled ShareData and the listener to configure. onCreateView builds a
 * pluralised count sentence with the counts in bold, and the wording depends on isDuringEvent. The
 * yes and no views each call the listener first and then dismiss.
 */
package com.evlarix.veri.dialog;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.evlarix.veri.AppUtils;
import com.evlarix.veri.R;
import com.evlarix.veri.model.Event;
import com.evlarix.veri.model.ShareData;
import com.evlarix.veri.photosfeed.IndexRange;
import com.evlarix.veri.upload.PhotoScanner;

import java.util.TimeZone;

public class ShareToSingleEventDialog extends DialogFragment {

    static final String TAG = ShareToSingleEventDialog.class.getSimpleName();
    ShareData shareData;

    FragmentActivity activity;

    TextView yesTextView;
    View noView;

    Event event;
    /**
     * Set in configure from AppUtils.hasEnded(event). True selects the "during the" wording and
     * false selects the "since the … started" wording.
     */
    boolean isDuringEvent;

    public interface ShareListener {
        void onPositive();

        void onNegative();
    }

    ShareListener listener;

    public static void show(FragmentActivity activity, Event event, ShareListener listener,
                            String s) {

        // Without the permission, show does nothing and the listener is never called.
        boolean hasPermission = ActivityCompat.checkSelfPermission(activity,
                Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;

        if (hasPermission) {

            // count the number of new images
            PhotoScanner photoScanner = new PhotoScanner(activity);

            IndexRange mediaCount = new IndexRange();

            // Start and end are multiplied by 1000, so they are held in seconds and passed in
            // milliseconds; for example, 1,000 s becomes 1,000,000 ms. The counts are read from
            // mediaCount afterwards, so countMedia fills that object.
            photoScanner.countMedia(event.startTime * 1000L, 1000L * event.endTime, mediaCount, event.id);

            // If both counts are zero or less, nothing is shown.
            if (!(mediaCount.videoCount > 0 || mediaCount.photoCount > 0)) return;

            ShareData shareData = new ShareData();
            // The date is formatted in the event's own time zone, not the device's.
            shareData.date = AppUtils.formatDate(TimeZone.getTimeZone(event.timeZone), event.startTime);
            shareData.event = event;
            shareData.photoCount = mediaCount.photoCount;
            shareData.videoCount = mediaCount.videoCount;
            shareData.eventName = event.name;
            shareData.singleEvent = true;

            ShareToSingleEventDialog dialog = new ShareToSingleEventDialog();
            dialog.configure(event, shareData, listener);
            FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
            // The dialog is added by tag without calling show(). commit() throws
            // IllegalStateException if the activity has already saved its state.
            transaction.add(dialog, "share_dialog");
            transaction.commit();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View dialogView = inflater.inflate(R.layout.share_to_single_event_popup, container, false);
        // shareData exists only through configure, so a recreated instance returns the bare
        // layout. onCreateDialog then dismisses that instance when it is shown.
        if (shareData == null)
            return dialogView;

        yesTextView = dialogView.findViewById(R.id.yes_tv);
        noView = dialogView.findViewById(R.id.no_tv);
        yesTextView.setOnClickListener(view -> {
            listener.onPositive();
            dismiss();
        });

        String noOfPhotoString = "";
        String noOfVideoString = "";

        // For example, 1 gives "1 photo" and 3 gives "3 photos". A count of 0 leaves the string
        // empty.
        if (shareData.photoCount > 0)
            noOfPhotoString = shareData.photoCount == 1 ? shareData.photoCount + " photo" : shareData.photoCount + " photos";
        if (shareData.videoCount > 0)
            noOfVideoString = shareData.videoCount == 1 ? shareData.videoCount + " video" : shareData.videoCount + " videos";

        String mediaString = "";

        // For example, 3 photos and 1 video give "3 photos and 1 video". show guarantees that at
        // least one branch applies.
        if (shareData.videoCount > 0 && shareData.photoCount > 0)
            mediaString = noOfPhotoString + " and " + noOfVideoString;
        else if (shareData.photoCount > 0)
            mediaString = noOfPhotoString;
        else if (shareData.videoCount > 0)
            mediaString = noOfVideoString;


        String mainText, titleText;
        if (isDuringEvent) {
            mainText = "You took " + mediaString + " during the " + event.type.toLowerCase()
                    + ". Pick your faves to share!";
            titleText = "Keep the fun going!";
        } else {
            mainText = "You've taken " + mediaString + " since the " + event.type.toLowerCase()
                    + " started. Pick out your faves to share!";
            titleText = "Awesome, you're in!";
        }

        // the media count is shown in bold
        SpannableString spannableString = new SpannableString(mainText);
        StyleSpan boldStyleSpan = new StyleSpan(Typeface.BOLD);
        // mediaString is always part of mainText, so the index is never -1. For example, in "You
        // took 3 photos during …" the index is 9 and the bold span covers characters 9 to 17.
        int index = mainText.indexOf(mediaString);

        spannableString.setSpan(boldStyleSpan, index, index + mediaString.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        ((TextView) dialogView.findViewById(R.id.main_text)).setText(spannableString);
        ((TextView) dialogView.findViewById(R.id.title_tv)).setText(titleText);


        noView.setOnClickListener(view -> {
            listener.onNegative();
            dismiss();
        });


        return dialogView;

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException if the host is not a FragmentActivity.
        activity = (FragmentActivity) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public void configure(Event event, ShareData shareData, ShareListener listener) {

        this.listener = listener;
        this.shareData = shareData;
        this.event = event;
        this.isDuringEvent = AppUtils.hasEnded(event);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Neither back nor an outside touch closes it. The only exits are the yes and no views,
        // and each calls the listener first. The fragment's flag is set, since DialogFragment
        // applies it to the dialog after this method.
        setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        if (shareData == null) {
            // Restored without data from configure, so close it as soon as it is shown.
            dialog.setOnShowListener(d -> d.dismiss());
        }
        return dialog;
    }
}
