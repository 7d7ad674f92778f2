/*
 * Collects an email address for event creation: onViewCreated binds the single field, and Next
 * hides the keyboard and passes the trimmed text to the shared viewModel's submitEmail. This step
 * ignores the draft, so the field is never prefilled from it.
 */
package com.evlarix.veri.createevent;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.evlarix.veri.R;
import com.evlarix.veri.createevent.datetime.CreateEventViewModel2;

public class EventEmailFragment extends CreateEventBaseFragment {

    final String tag = "FragmentStepEventEmail";

    EditText emailField;

    public EventEmailFragment() {
        // Required empty public constructor
    }

    @Override
    public int getContentLayout() {
        return R.layout.create_event_email_layout;
    }

    @Override
    protected int getBackIconRes() {
        return R.drawable.left_carat_1;
    }

    @Override
    protected void onEventData(CreateEventViewModel2.EventDraft draft) {}

    @Override
    protected void performNext() {
        hideKeyboard();
        viewModel.submitEmail(emailField.getText().toString().trim());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        emailField = view.findViewById(R.id.email_et);
    }

}
