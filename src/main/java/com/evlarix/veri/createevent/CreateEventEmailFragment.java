/*
 * Runs the email step: it finds the email field and ignores the bound draft. On Next it hides the
 * keyboard and submits the trimmed text to the shared viewModel.
 */
package com.evlarix.veri.createevent;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.evlarix.veri.R;
import com.evlarix.veri.createevent.viewmodel.CreateEventViewModel2;

public class CreateEventEmailFragment extends CreateEventBaseFragment {
    final String logTag = "FragmentStepEventEmail";
    EditText emailEt;


    public CreateEventEmailFragment() {
        super();
    }

    @Override
    protected int getBackIconRes() {
        return R.drawable.left_carat_1;
    }

    @Override
    public int getContentLayoutRes() {
        return R.layout.create_event_email_layout;
    }

    @Override
    public void a(View v, Bundle savedInstanceState) {
        super.a(v, savedInstanceState);

        emailEt = v.findViewById(R.id.email_et);
    }

    @Override
    protected void bindEventData(CreateEventViewModel2.EventDraft draft) {

    }

    @Override
    protected void onNextClicked() {
        hideKeyboard();
        // Only surrounding whitespace is removed. An empty field is still submitted, as an empty
        // string, for the view model to judge.
        this.viewModel.submitEmail(emailEt.getText().toString().trim());
    }
}
