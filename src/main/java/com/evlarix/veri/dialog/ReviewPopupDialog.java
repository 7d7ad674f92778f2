/*
 * A two-step review prompt. The first panel thanks the user, with text chosen by
 * event.isManager(). Yes opens the Play Store. No swaps to a second panel that either sends a
 * feedback email or closes. newInstance stores the event, systemUiVisibility and userId in plain
 * fields and marks the instance retained. onAttach keeps the Activity that the outward actions
 * need.
 */
package com.evlarix.veri.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.evlarix.veri.AppUtils;
import com.evlarix.veri.R;
import com.evlarix.veri.model.Event;

public class ReviewPopupDialog extends DialogFragment {

    View noButton, yesButton;
    Activity activity;

    /**
     * Two panels inside one layout. The handlers keep exactly one of them visible at a time.
     */
    View firstDialog, secondDialog;

    TextView topText;

    View noButton2, sendFeedbackButton;

    Event event;
    int systemUiVisibility;

    long userId;

    /**
     * event must be non-null, because onCreateView reads isHost(), type and name. userId is
     * passed on unchanged to the feedback email.
     */
    public static ReviewPopupDialog newInstance(Event event, int systemUiVisibility, long userId) {
        ReviewPopupDialog fragment = new ReviewPopupDialog();
        fragment.systemUiVisibility = systemUiVisibility;
        fragment.event = event;
        // The event and userId are not written to a bundle. Retaining the instance keeps these
        // fields through activity recreation.
        fragment.setRetainInstance(true);
        fragment.userId = userId;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.review_popup_layout, container, false);

        noButton = view.findViewById(R.id.no_button);
        yesButton = view.findViewById(R.id.yes_button);

        topText = ((TextView) view.findViewById(R.id.top_text));

        firstDialog = view.findViewById(R.id.first_dialog);
        secondDialog = view.findViewById(R.id.second_dialog);

        noButton2 = view.findViewById(R.id.no_button2);
        sendFeedbackButton = view.findViewById(R.id.sendfeedback_button);

        // Each time the view is created it starts on the first panel, even if the second was
        // showing before.
        firstDialog.setVisibility(View.VISIBLE);
        secondDialog.setVisibility(View.GONE);

        String s;
        // For example, a manager with type "wedding" sees "…capture your wedding.". Everyone else
        // sees the event name in the thank-you line.
        if (event.isManager())
            s = "Congratulations!\nThank you for using Veri to\n"
                    + "capture your " + event.type + ".";
        else {
            s = "Thank you for making\n" + event.name + " so special!";
        }

        topText.setText(s);

        // No does not close the dialog; it only switches to the feedback panel.
        noButton.setOnClickListener(view1 -> {
            firstDialog.setVisibility(View.GONE);
            secondDialog.setVisibility(View.VISIBLE);
        });

        noButton2.setOnClickListener(view12 -> {
            getDialog().dismiss();
        });

        sendFeedbackButton.setOnClickListener(view13 -> {
            getDialog().dismiss();
            AppUtils.sendFeedbackEmail(activity, userId);
        });

        yesButton.setOnClickListener(view14 -> {
            getDialog().dismiss();
            AppUtils.openPlayStore(activity);
        });

        // Only outside touches are blocked here. Cancelable stays at its default, so the back key
        // still closes the dialog.
        getDialog().setCanceledOnTouchOutside(false);
        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Before Lollipop the title bar is removed. This must happen in onCreateDialog because
        // requestFeature has to precede the content view that DialogFragment sets later.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }
        return dialog;
    }
}
