/*
 * Supplies the shared frame for each event-creation step fragment: a base layout with title,
 * subtitle, back arrow, how-it-works link and next button, into which each subclass inflates its
 * own content. Subclasses supply the content layout, the back icon, the next action and a handler
 * for the current draft. Text and the draft come from the CreateEventViewModel2 obtained in
 * onCreate, so onCreate must run before onCreateView and onActivityCreated. Back clicks go to the
 * view model's navigateBack and next clicks go to performNext.
 */
package com.evlarix.veri.createevent;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProviders;

import com.evlarix.veri.AppUtils;
import com.evlarix.veri.CrashlyticLifecycleListener;
import com.evlarix.veri.HowItWorksActivity;
import com.evlarix.veri.R;
import com.evlarix.veri.createevent.datetime.CreateEventViewModel2;

public abstract class CreateEventBaseFragment extends Fragment {

    CreateEventViewModel2 viewModel;

    TextView titleText;
    TextView progressText;
    Button nextButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Title, subtitle and button label come from viewModel, so onCreate, which assigns it,
        // must have run before this.
        ViewGroup mainLayout = (ViewGroup)inflater.inflate(R.layout.create_event_base_fragment, null);

        final ViewGroup contentContainer = mainLayout.findViewById(R.id.content_container);
        // Passing the container as root attaches the subclass's content layout inside the base
        // frame.
        inflater.inflate(getContentLayout(), contentContainer);

        ImageView backArrow = mainLayout.findViewById(R.id.back_button);
        // backArrow and backButton below are the same view: this line sets the subclass's icon,
        // and the click listener is added further down.
        backArrow.setImageDrawable(getResources().getDrawable(getBackIconRes()));

        nextButton = mainLayout.findViewById(R.id.next_button);
        nextButton.setText(viewModel.getNextButtonLabel());
        nextButton.setOnClickListener(v -> onNextClicked(v));

        progressText = mainLayout.findViewById(R.id.progress_text);
        progressText.setText(viewModel.getSubtitle());

        titleText = mainLayout.findViewById(R.id.base_title_tv);
        titleText.setText(viewModel.getTitle());

        View hiwButton = mainLayout.findViewById(R.id.hiw_button);
        hiwButton.setOnClickListener(v -> onHowItWorksClicked(v));

        View backButton = mainLayout.findViewById(R.id.back_button);
        backButton.setOnClickListener(v -> onBackClicked(v));

        View buttonLayout = mainLayout.findViewById(R.id.button_layout);
        // 4 dp is converted to pixels for the current display density.
        ViewCompat.setElevation(buttonLayout, AppUtils.dpToPx(4.0F, getContext()));


        return mainLayout;
    }

    public abstract int getContentLayout();

    protected abstract void performNext();

    protected abstract void onEventData(CreateEventViewModel2.EventDraft draft);

    protected abstract int getBackIconRes();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        CrashlyticLifecycleListener.attach(this);

        super.onCreate(savedInstanceState);
        // Inside CreateEventActivity the activity's own factory is used. Any other host falls back
        // to ViewModelProviders.of(activity) without that factory.
        FragmentActivity activity = getActivity();
        if(activity instanceof CreateEventActivity) {
            viewModel = ((CreateEventActivity)activity).createViewModel();
        }
        else {
            viewModel = ViewModelProviders.of(activity).get(CreateEventViewModel2.class);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Hands the stored draft to the subclass once the activity exists; the activity treats the
        // draft as possibly null, so implementations should accept null.
        onEventData(viewModel.getDraft());
    }

    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        // Needs the fragment's view to exist, because its window token selects the window whose
        // keyboard is hidden.
        imm.hideSoftInputFromWindow(getView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    public void showKeyboard(View v) {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
    }

    private void onBackClicked(View v) {
        viewModel.navigateBack();
    }

    private void onHowItWorksClicked(View v) {
        Intent intent = new Intent(getContext(), HowItWorksActivity.class);
        startActivity(intent);
    }

    private void onNextClicked(View v) {
        performNext();
    }
}
