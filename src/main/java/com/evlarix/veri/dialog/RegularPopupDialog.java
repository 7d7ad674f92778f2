/*
 * Shows a popup with a title, a description and one action button, all read from a
 * RegularPopupData passed as the serializable argument "regular_popup_argument". onAttach keeps
 * the host activity as the listener when it implements Listener. onCreate reads the argument,
 * onCreateView binds the texts and wires the button, and onStart styles and sizes the window.
 * Tapping the button calls onConfirm on the host and then dismisses, and that sequence relies on
 * the fragment lifecycle running onAttach, onCreate, onCreateView and onStart in that order.
 */
package com.evlarix.veri.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.DialogFragment;

import com.evlarix.veri.R;
import com.evlarix.veri.model.RegularPopupData;

public class RegularPopupDialog extends DialogFragment {

    private RegularPopupData popupData;
    /**
     * Stays null when the host activity does not implement Listener. No other code path sets it.
     */
    private Listener listener;
    private Context context;

    /**
     * listener is assigned only when getActivity() implements Listener. The host must implement it, or this
     * click hits a null listener.
     */
    private void onCtaClicked(View view) {
        listener.onConfirm();
        dismiss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_regular_sunset_layout, container, false);
        AppCompatTextView titleTextView =  view.findViewById(R.id.title);
        AppCompatTextView descriptionTextView =  view.findViewById(R.id.description);
        AppCompatButton ctaButton =  view.findViewById(R.id.cta);
        // popupData is read from arguments in onCreate(Bundle). Without the "regular_popup_argument"
        // entry it is null here.
        titleTextView.setText(popupData.getTitle());
        descriptionTextView.setText(popupData.getDescription());
        ctaButton.setText(popupData.getButtonText());
        ctaButton.setOnClickListener(this::onCtaClicked);
        // getDialog() is null when the fragment is not shown as a dialog, so the outside-touch
        // flag is applied only when a dialog exists.
        if (getDialog() != null)
            getDialog().setCanceledOnTouchOutside(false);
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        if (getActivity() instanceof Listener)
            listener = (Listener) getActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null)
            popupData = (RegularPopupData) getArguments().getSerializable("regular_popup_argument");
    }

    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();

        // Window styling is skipped whenever getDialog() or getActivity() is null.
        if (dialog != null && getActivity() != null) {

            Window window = getDialog().getWindow();
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            // 0.5 darkens the content behind the dialog to half strength. y moves the window 100
            // px from the position its gravity gives it.
            layoutParams.dimAmount = 0.5f;
            layoutParams.y = 100;
            window.setAttributes(layoutParams);
            window.setBackgroundDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.rounded_corners_white_rad_four, null));

            DisplayMetrics displayMetrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

            // dialog takes 90% of the screen width
            Window myWindow = dialog.getWindow();
            // The int cast truncates. A 1080 px wide display gives 972 px, and a 1081 px display
            // also gives 972 (972.9 truncated). The height wraps the content.
            myWindow.setLayout((int) (displayMetrics.widthPixels * .9), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * The host activity implements this to receive the button tap. onConfirm runs before the
     * dialog is dismissed.
     */
    public interface Listener {
        void onConfirm();
    }
}
