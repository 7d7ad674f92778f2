/*
 * Shows the event-type step of event creation: a spinner of event types built from the view
 * model's type map, an "other" text field, and a tappable Europe info text that toggles a GDPR
 * panel. After a looks up the views, c hands the view model's event types a callback that re-runs
 * bindEventData with the current draft, which fills the spinner and restores the draft's type,
 * text and panel state. On next, the chosen type, the typed text and whether the panel is showing
 * go to continueWithEventType.
 */
package com.evlarix.veri.createevent;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.evlarix.veri.R;
import com.evlarix.veri.createevent.viewmodel.CreateEventViewModel2;
import com.evlarix.veri.model.EventType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class CreateEventTypeFragment extends CreateEventBaseFragment {

    Spinner eventTypeSpinner;
    View otherTypeLayout;
    EditText otherTypeEditText;
    View gdprInfoLayout;
    TextView europeInfoText;
    /**
     * Types in spinner order; a spinner position is used directly as an index into this list, so
     * it must be rebuilt together with the adapter.
     */
    List<EventType> typeItems = new ArrayList<>();

    final String stepName = "FragmentStepEventType";


    @Override
    protected int getBackIconRes() {
        return R.drawable.close_x;
    }

    @Override
    public int getContentLayoutRes() {
        return R.layout.create_event_type_layout;
    }

    /**
     * Map iteration order is not display order, so the list is sorted by each type's index field;
     * e.g. indexes 2, 0, 1 end up at positions 0, 1, 2. Adapter rows are added in that same sorted
     * order so row i names typeItems[i].
     */
    private void populateTypes(Map<String, EventType> typeMap) {
        typeItems.clear();

        for (String s : typeMap.keySet()) {
            EventType eventType = typeMap.get(s);
            typeItems.add(eventType);

        }

        Collections.sort(typeItems, (a, b) -> Integer.compare(a.index, b.index));

        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(o(), R.layout.spinner_layout_general);
        spinnerAdapter.setDropDownViewResource(R.layout.spinner_dropdown_layout_general);

        for (EventType eventType : typeItems) {
            spinnerAdapter.add(eventType.name);
        }

        eventTypeSpinner.setAdapter(spinnerAdapter);

        eventTypeSpinner.setOnItemSelectedListener(new EventTypeSelectedListener(this));

    }

    @Override
    protected void onNextClicked() {
        // The panel's visibility is what gets sent as the GDPR choice, so it must always match
        // what the user toggled.
        viewModel.continueWithEventType(typeItems.get(eventTypeSpinner.getSelectedItemPosition()), otherTypeEditText.getText().toString(), gdprInfoLayout.getVisibility() == View.VISIBLE);
    }

    @Override
    public void a(View view, Bundle savedInstanceState) {
        super.a(view, savedInstanceState);
        eventTypeSpinner = view.findViewById(R.id.event_type_spinner);
        otherTypeLayout = view.findViewById(R.id.other_type_layout);
        otherTypeEditText = view.findViewById(R.id.other_type_et);
        europeInfoText = view.findViewById(R.id.tv_europe_info);
        gdprInfoLayout = view.findViewById(R.id.gdpr_info_layout);

        // Reads the panel's current visibility, sends the opposite to setGdprAccepted, then shows
        // or hides the panel to match, keeping the view model and the screen in step.
        europeInfoText.setOnClickListener(v -> {
            boolean checked = gdprInfoLayout.getVisibility() == View.VISIBLE;
            viewModel.setGdprAccepted(!checked);
            setGdprVisible(!checked);
        });
    }

    /**
     * Keeps the check icon on the info text and the panel's visibility together; GONE rather than
     * INVISIBLE so the hidden panel takes no space.
     */
    private void setGdprVisible(boolean visible) {
        if (visible) {
            europeInfoText.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.contact_selected_icon, 0, 0, 0);
            gdprInfoLayout.setVisibility(View.VISIBLE);
        }
        else {
            europeInfoText.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.contact_unselected_icon, 0, 0, 0);
            gdprInfoLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void c(Bundle savedInstanceState) {
        super.c(savedInstanceState);

        viewModel.getEventTypes().a(this, (types) -> {
            bindEventData(viewModel.getEventDraft());
        });
    }

    @Override
    protected void bindEventData(CreateEventViewModel2.EventDraft draft) {
        // Nothing is bound until the types map exists; the callback registered in c calls back
        // here once it does.
        Map<String, EventType> types = viewModel.getEventTypes().a();

        if (types != null) {
            populateTypes(types);
            setGdprVisible(draft.gdprVisible);
            // Relies on populateTypes having sorted by index, so with indexes 0, 1, 2, 3 a draft
            // type with index 3 selects the fourth row.
            eventTypeSpinner.setSelection(draft.eventType.index);
            otherTypeEditText.setText(draft.otherTypeText);
        }
    }
}
