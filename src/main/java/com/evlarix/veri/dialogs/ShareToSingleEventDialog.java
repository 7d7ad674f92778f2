/*
 * Offers to share the photos and videos taken during an event. show goes ahead only when
 * READ_EXTERNAL_STORAGE is granted and MediaScanner finds pending media in the event's time
 * window. It then packs the counts into an EventSummary, passes the event, summary and callback to
 * a new dialog through setData, and adds it under the tag share_dialog. onCreateView builds a
 * message with the media count in bold. The yes and no views report to the callback through
 * ShareYesListener and ShareCancelListener. A dialog created without setData shows an unwired view
 * and closes itself as soon as it appears.
 */
package com.evlarix.veri.dialogs;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.evlarix.veri.R;
import com.evlarix.veri.Utils;
import com.evlarix.veri.model.Event;
import com.evlarix.veri.model.EventSummary;
import com.evlarix.veri.photosfeed.Dimensions;
import com.evlarix.veri.upload.MediaScanner;

import java.util.TimeZone;

public class ShareToSingleEventDialog extends DialogFragment {

    Event event;
    EventSummary shareSummary;
    ShareDialogCallback callback;
    TextView yesText;
    View noText;
    boolean isLive;
    FragmentActivity hostActivity;

    public static void show(FragmentActivity activity, Event event, ShareDialogCallback callback, String eventHash) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            MediaScanner scanner = new MediaScanner(activity);
            Dimensions dim = new Dimensions();
            // Event times are multiplied by 1000 for the scanner, so startTime 90 becomes 90000.
            // The long literal makes the product a long even if the times are ints.
            scanner.countPendingMedia(event.startTime * 1000L, event.endTime * 1000L, dim, event.eventId);
            // Width and height are used as counts, not sizes: width becomes guestCount, which the
            // dialog shows as photos, and height becomes expectedGuests, shown as videos. When
            // both are zero, no dialog is created.
            if (dim.height > 0 || dim.width > 0) {
                EventSummary summary = new EventSummary();
                // The start time is formatted in the event's own time zone.
                summary.name = Utils.formatDate(TimeZone.getTimeZone(event.timeZone), event.startTime);
                summary.event = event;
                summary.guestCount = dim.width;
                summary.expectedGuests = dim.height;
                summary.hash = event.eventName;
                summary.selected = true;
                ShareToSingleEventDialog dialog = new ShareToSingleEventDialog();
                dialog.setData(event, summary, callback);
                FragmentTransaction t = activity.v().a();
                t.add(dialog, "share_dialog");
                t.b();
            }
        }
    }

    @Override
    public void W() {
        super.W();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.share_to_single_event_popup, container, false);
        // Without setData the layout is returned with no listeners or text; onCreateDialog closes
        // such a dialog once it is shown.
        if (shareSummary == null)
            return view;

        yesText = view.findViewById(R.id.yes_tv);
        noText = view.findViewById(R.id.no_tv);
        yesText.setOnClickListener(new ShareYesListener(this));

        String string;
        String title;
        String mediaStringWithNumber = "";
        String videoString = " videos";
        String photoString = " photos";
        // The summary's guest fields carry media counts here, as filled in by show: guestCount
        // holds photos and expectedGuests holds videos.
        int photos = shareSummary.guestCount;
        int videos = shareSummary.expectedGuests;

        // For 1 photo and 3 videos, this gives "1 photo", the next block overwrites it with "3
        // videos", and the combined branch gives "1 photo and 3 videos". Singular forms are used
        // only for a count of exactly 1.
        if (photos > 0) {
            if (photos == 1)
                photoString = " photo";
            mediaStringWithNumber = photos + photoString;
        }
        if (videos > 0) {
            if (videos == 1)
                videoString = " video";
            mediaStringWithNumber = videos + videoString;
        }
        if (videos > 0 && photos > 0)
            mediaStringWithNumber = photos + photoString + " and " + videos + videoString;

        // isLive is set once in setData from Utils.hasEventEnded and chooses between the two
        // wordings and titles.
        if (isLive) {
            string = "You took " + mediaStringWithNumber + " during the " + event.type.toLowerCase() + ". Pick your faves to share!";
            title = "Keep the fun going!";
        } else {
            string = "You've taken " + mediaStringWithNumber + " since the " + event.type.toLowerCase() + " started. Pick out your faves to share!";
            title = "Awesome, you're in!";
        }

        // Bold the media count inside the message
        SpannableString spannableString = new SpannableString(string);
        StyleSpan bss = new StyleSpan(1);
        // indexOf finds the first occurrence. Both messages start with a fixed prefix that
        // contains no digits, so the first occurrence is the count phrase itself.
        int start = string.indexOf(mediaStringWithNumber);
        spannableString.setSpan(bss, start, start + mediaStringWithNumber.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        ((TextView)view.findViewById(R.id.main_text)).setText(spannableString);
        ((TextView)view.findViewById(R.id.title_tv)).setText(title);
        noText.setOnClickListener(new ShareCancelListener(this));

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast requires the host to be a FragmentActivity.
        hostActivity = (FragmentActivity)context;
    }

    /**
     * Must be called before the dialog is added. These fields are not saved, so a recreated
     * instance has them null and closes itself.
     */
    public void setData(Event event, EventSummary summary, ShareDialogCallback callback) {
        this.callback = callback;
        shareSummary = summary;
        this.event = event;
        isLive = Utils.hasEventEnded(event);
    }

    @Override
    public void c(Bundle savedInstanceState) {
        super.c(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // Neither back nor an outside touch cancels it, so only yes or no end it, each through a
        // callback. The fragment's flag is set, since DialogFragment applies it to the dialog
        // after this method.
        setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        if (shareSummary == null) {
            // Restored without data from setData, so close it as soon as it is shown.
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface d) {
                    d.dismiss();
                }
            });
        }
        return dialog;
    }

    /**
     * When the user answers, one method is called: onConfirm from the yes text or onCancel from
     * the no text, each before oa() runs.
     */
    public interface ShareDialogCallback {
        public void onConfirm();
        public void onCancel();
    }
}
