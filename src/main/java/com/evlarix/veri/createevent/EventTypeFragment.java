/*
 * Lets the user pick the event type from a spinner, name a custom type when "other" is chosen, and
 * toggle a GDPR info panel. Types come as a map from the shared viewModel. Each time the map emits
 * or the draft arrives, onEventData rebuilds the spinner sorted by position and restores the
 * draft's type, custom name and panel state; it does nothing while the map is null. Next sends the
 * selected type, the custom text and whether the panel is open to confirmEventType.
 */
package com.evlarix.veri.createevent;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.evlarix.veri.R;
import com.evlarix.veri.createevent.datetime.CreateEventViewModel2;
import com.evlarix.veri.model.EventType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class EventTypeFragment extends CreateEventBaseFragment {

    final String tag = "FragmentStepEventType";

    Spinner eventTypeSpinner;
    View otherTypeLayout;
    EditText otherTypeField;
    View gdprInfoLayout;
    TextView europeInfoText;

    /**
     * Parallel to the spinner: adapter index i shows eventTypes.get(i), which both the selection
     * listener and performNext rely on.
     */
    List<EventType> eventTypes = new ArrayList<>();

    public EventTypeFragment() {
        // Required empty public constructor
    }

    @Override
    public int getContentLayout() {
        return R.layout.create_event_type_layout;
    }

    @Override
    protected int getBackIconRes() {
        return R.drawable.close_x;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        viewModel.getEventTypes().observe(this, value -> onEventTypesLoaded(value));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        eventTypeSpinner = view.findViewById(R.id.event_type_spinner);
        otherTypeLayout = view.findViewById(R.id.other_type_layout);
        otherTypeField = view.findViewById(R.id.other_type_et);
        europeInfoText = view.findViewById(R.id.tv_europe_info);
        gdprInfoLayout = view.findViewById(R.id.gdpr_info_layout);

        europeInfoText.setOnClickListener(v -> onEuInfoClicked(v));
    }

    @Override
    protected void onEventData(CreateEventViewModel2.EventDraft draft) {
        Map<String, EventType> types = viewModel.getEventTypes().getValue();
        if (types != null) {
            populateEventTypes(types);
            setGdprExpanded(draft.allowGuests);
            // Uses the draft type's position as the spinner index; after sorting by position,
            // positions 0 to n-1 map to the same indices.
            eventTypeSpinner.setSelection(draft.eventType.position);
            otherTypeField.setText(draft.customTypeName);
        }
    }

    @Override
    protected void performNext() {
        // The GDPR choice is read from the panel's visibility, not from a separate flag.
        viewModel.confirmEventType(eventTypes.get(eventTypeSpinner.getSelectedItemPosition()),
                otherTypeField.getText().toString(), gdprInfoLayout.getVisibility() == View.VISIBLE);
    }

    /**
     * The map argument is unused; onEventData reads the map back from the viewModel along with the
     * current draft.
     */
    private void onEventTypesLoaded(Map types) {
        onEventData(viewModel.getDraft());
    }

    private void populateEventTypes(Map<String, EventType> types) {
        eventTypes.clear();
        // The map's iteration order does not matter, because the list is sorted next.
        for (String key : types.keySet()) {
            EventType eventType = types.get(key);
            eventTypes.add(eventType);
        }
        // Ascending by position, e.g. positions 2, 0, 1 are ordered 0, 1, 2.
        Collections.sort(eventTypes, (t1, t2) -> EventTypeFragment.compareByPosition(t1, t2));
        ArrayAdapter adapter = new ArrayAdapter(getContext(), R.layout.spinner_layout_general);
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_layout_general);
        for (EventType eventType : eventTypes) {
            adapter.add(eventType.name);
        }
        eventTypeSpinner.setAdapter(adapter);
        // Each reload replaces the spinner's adapter and listener.
        eventTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                EventType eventType = eventTypes.get(position);
                viewModel.trackEventTypeSelection(eventType);
                // The comparison ignores case, so "Other" or "OTHER" also opens the custom field
                // and the keyboard.
                if (eventType.name.equalsIgnoreCase("other")) {
                    otherTypeLayout.setVisibility(View.VISIBLE);
                    otherTypeField.requestFocus();
                    showKeyboard(otherTypeField);
                } else {
                    otherTypeLayout.setVisibility(View.GONE);
                    hideKeyboard();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    private void setGdprExpanded(boolean isExpanded) {
        gdprInfoLayout.setVisibility(isExpanded ? View.VISIBLE : View.GONE);
        europeInfoText.setCompoundDrawablesRelativeWithIntrinsicBounds(isExpanded ?
                R.drawable.contact_selected_icon : R.drawable.contact_unselected_icon, 0, 0, 0);
    }

    private void onEuInfoClicked(View v) {
        // Toggles from the panel's current visibility and reports the new state before redrawing.
        boolean isExpanded = gdprInfoLayout.getVisibility() == View.VISIBLE;
        viewModel.trackEuSelection(!isExpanded);
        setGdprExpanded(!isExpanded);
    }

    private static int compareByPosition(EventType t1, EventType t2) {
        return Integer.compare(t1.position, t2.position);
    }
}
