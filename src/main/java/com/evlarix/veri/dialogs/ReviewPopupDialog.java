/*
 * Two-panel review prompt. The first panel thanks the user and offers yes or no. Yes goes to
 * ReviewYesListener. No swaps in the second panel, whose buttons either dismiss the prompt or send
 * feedback. The wording depends on whether the event summary reports a manager. newInstance puts
 * the summary, popup type and timestamp straight into fields, and onCreateView needs summary
 * already set.
 */
package com.evlarix.veri.dialogs;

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

import com.evlarix.veri.R;
import com.evlarix.veri.model.Event;

public class ReviewPopupDialog extends DialogFragment {

    Activity activity;
    View yesButton;
    View noButton;
    View noButton2;
    View feedbackButton;
    int popupType;
    Event summary;
    TextView messageText;
    long timestamp;
    View firstPanel;
    View secondPanel;

    public static ReviewPopupDialog newInstance(Event summary, int popupType, long timestamp) {
        ReviewPopupDialog dialog = new ReviewPopupDialog();
        dialog.popupType = popupType;
        dialog.summary = summary;
        dialog.i(true);
        dialog.timestamp = timestamp;
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.review_popup_layout, container, false);

        noButton = view.findViewById(R.id.no_button);
        yesButton = view.findViewById(R.id.yes_button);
        messageText = view.findViewById(R.id.top_text);
        firstPanel = view.findViewById(R.id.first_dialog);
        secondPanel = view.findViewById(R.id.second_dialog);
        noButton2 = view.findViewById(R.id.no_button2);
        feedbackButton = view.findViewById(R.id.sendfeedback_button);

        // Each new view starts on the first panel, even if the second panel was showing before.
        firstPanel.setVisibility(View.VISIBLE);
        secondPanel.setVisibility(View.GONE);

        String text;
        // A manager gets a congratulation that names the event type (type "wedding" ends with
        // "capture your wedding."); anyone else gets thanks that names the event.
        if (summary.isManager())
            text = "Congratulations!\n" +
                    "Thank you for using Snapwell to\n" +
                    "capture your " + summary.type + ".";
        else
            text = "Thank you for making\n" +
                     summary.eventName + " so special!";
        messageText.setText(text);
        noButton.setOnClickListener(new ShowSecondPanelListener(this));
        noButton2.setOnClickListener(new DismissListener(this));
        feedbackButton.setOnClickListener(new SendFeedbackListener(this));
        yesButton.setOnClickListener(new ReviewYesListener(this));

        pa().setCanceledOnTouchOutside(false);
        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    @Override
    public void c(Bundle savedInstanceState) {
        super.c(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // Below Lollipop the window's title feature is removed. requestFeature must be called
        // before content is added to the window, so it is done here while the dialog is still new.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }
}
