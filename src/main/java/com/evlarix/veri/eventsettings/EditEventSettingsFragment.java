/*
 * Binds the event-settings edit screen to EditEventSettingsViewModel. a(Context) keeps the hosting
 * EditEventActivity and builds the PhotoPicker. The view-creating a(...) then finds every widget
 * and wires listeners that forward edits and clicks to the view model. observeViewModel pushes
 * state back in: the draft fills the fields, one-shot events open date and time pickers and
 * dialogs, and flags grey out fields. The adapter observers must run before the list and draft
 * observers that fill and index those adapters. Photo results go from a(int, int, Intent) into the
 * picker, and W() hands a chosen file to the view model.
 */
package com.evlarix.veri.eventsettings;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.lifecycle.q;

import b.o.a.b_2;
import c.d.a.C;

import com.evlarix.veri.R;
import com.evlarix.veri.Utils;
import com.evlarix.veri.VeriUtilsImpl;
import com.evlarix.veri.eventsettings.edit.EditEventSettingsViewModel;
import com.evlarix.veri.misc.PhotoPicker;
import com.evlarix.veri.model.Event;
import com.evlarix.veri.viewmodel.BaseFragment;
import com.evlarix.veri.viewmodel.ListItem;

/**
 * Fragment for editing event settings in the EditEventActivity.
 */

public class EditEventSettingsFragment extends BaseFragment<EditEventSettingsViewModel> {


    final String tag = EditEventSettingsFragment.class.getSimpleName();

    /**
     * Set only by the cast in a(Context). A context that is not an EditEventActivity throws
     * ClassCastException there. createViewModel reads its repository and event, so it depends on
     * this being set first.
     */
    EditEventActivity activity;

    EditText eventNameEdit;
    EditText eventCodeEdit;
    EditText hostNameEdit;
    EditText cohostNameEdit;

    EditText eventTypeEdit;
    ImageView eventImageView;
    View profileImageLayout;

    TextView startDateText;
    TextView startTimeText;
    TextView endDateText;
    TextView endTimeText;

    TextView durationText;
    Spinner timezoneSpinner;
    Spinner otherTimezoneSpinner;

    TextView saveButton;

    Spinner typeSpinner;
    ArrayAdapter<ListItem> typeAdapter;
    ArrayAdapter<CharSequence> timezoneAdapter;

    ArrayAdapter<CharSequence> otherTimezoneAdapter;
    View otherTypeLayout;
    View cohostNameLayout;
    View otherTzLayout;
    PhotoPicker imagePicker;

    @Override
    public EditEventSettingsViewModel createViewModel() {
        // The view model is seeded with the activity's current event and repository, so it edits
        // whatever event the activity holds when this runs.
        return new EditEventSettingsViewModel(activity.eventRepository, activity.event, new VeriUtilsImpl(o()));
    }

    @Override
    public void a(Context context) {
        super.a(context);

        activity = (EditEventActivity) context;
        // The picker is created before any view exists, so the view-creating method can call
        // restoreState on it.
        imagePicker = new PhotoPicker(activity, activity.getUserDataRepo(), this);
    }

    /**
     * Only the Done action is consumed: it hides the keyboard and drops focus. Returning false for
     * any other action leaves it to the default editor handling.
     */
    private class DoneActionListener implements TextView.OnEditorActionListener {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                //Clear focus here from edittext
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                v.clearFocus();
                return true;
            }
            return false;
        }
    }


    /**
     * Asks the user whether the pending changes should be saved.
     */
    private void showDiscardDialog() {
        // Not cancelable, so the dialog can only be left through one of its two buttons.
        new AlertDialog.Builder(activity)
                .setMessage("Wait, do you want to save your changes?")
                .setPositiveButton("Yes!", new ConfirmNegativeListener(this))
                .setNegativeButton("No, Thanks", new ConfirmPositiveListener(this))
                .setCancelable(false)
                .show();
    }


    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.edit_event_settings_fragment, null);


        // A non-null bundle means the fragment is being recreated; this reads back what e(Bundle)
        // stored through saveState.
        if (savedInstanceState != null) {
            //restore state
            imagePicker.restoreState(savedInstanceState);
        }

        otherTypeLayout = view.findViewById(R.id.other_type_layout);

        eventTypeEdit = (EditText) view.findViewById(R.id.event_type_et);

        eventNameEdit = (EditText) view.findViewById(R.id.event_name_et);
        eventCodeEdit = (EditText) view.findViewById(R.id.event_code_edit);
        eventImageView = (ImageView) view.findViewById(R.id.event_image_view);
        profileImageLayout = view.findViewById(R.id.profile_image_layout);

        saveButton = (TextView) view.findViewById(R.id.save_button);

        startDateText = (TextView) view.findViewById(R.id.start_date_text);
        startTimeText = (TextView) view.findViewById(R.id.start_time_text);

        endDateText = (TextView) view.findViewById(R.id.end_date_text);
        endTimeText = (TextView) view.findViewById(R.id.end_time_text);

        durationText = (TextView) view.findViewById(R.id.duration_tv);

        timezoneSpinner = (Spinner) view.findViewById(R.id.timezone_spinner);

        otherTimezoneSpinner = (Spinner) view.findViewById(R.id.other_timezone_spinner);
        typeSpinner = (Spinner) view.findViewById(R.id.type_spinner);

        hostNameEdit = (EditText) view.findViewById(R.id.host_name_et);
        cohostNameEdit = (EditText) view.findViewById(R.id.cohost_name_et);
        cohostNameLayout = view.findViewById(R.id.cohost_name_layout);
        // The cohost and other-timezone rows start hidden; the draft observer shows them only when
        // showCohost or showOtherTimezone is true.
        cohostNameLayout.setVisibility(View.GONE);
        otherTzLayout = view.findViewById(R.id.other_tz_layout);
        otherTzLayout.setVisibility(View.GONE);
        // Saving goes through the view model; the button is only enabled while getHasChanges last
        // reported true.
        saveButton.setOnClickListener((View l) -> viewModel.onConfirmSave());

        View backButton = view.findViewById(R.id.back_button);

        // Back goes through the activity's onBackPressed, while the getConfirmDiscardEvent
        // observer leaves through superOnBackPressed instead.
        backButton.setOnClickListener( (l) -> activity.onBackPressed());

        eventNameEdit.addTextChangedListener(new SecondTextChangeCallback(this));
        hostNameEdit.addTextChangedListener(new ThirdTextChangeCallback(this));
        cohostNameEdit.addTextChangedListener(new FirstTextChangeCallback(this));
        // AllCaps upper-cases typed or pasted letters and LengthFilter caps the code at 40
        // characters; for example, pasting 45 characters keeps the first 40.
        eventCodeEdit.setFilters(new InputFilter[]{new InputFilter.AllCaps(), new InputFilter.LengthFilter(40)});
        eventCodeEdit.setOnEditorActionListener(new DoneActionListener());
        eventCodeEdit.setOnFocusChangeListener(new TitleFocusChangeListener(this));
        // The touch listener returns false, so the spinner still opens after the keyboard is
        // hidden.
        typeSpinner.setOnTouchListener(new HideKeyboardOnTouchListener(this));
        // A negative offset of 90 dp, converted to pixels for this device, shifts the dropdown
        // upward.
        typeSpinner.setDropDownVerticalOffset(Utils.dpToPx(-90.0F, activity));
        typeSpinner.setOnItemSelectedListener(new EventTypeSelectedListener(this));
        eventTypeEdit.addTextChangedListener(new NameChangeCallback(this));

        eventImageView.setOnClickListener(v -> imagePicker.startPhotoSelection());

        startDateText.setOnClickListener(v -> viewModel.onStartDateClick());

        startTimeText.setOnClickListener(v -> viewModel.onStartTimeClick());

        endDateText.setOnClickListener(v -> viewModel.onEndDateClick());

        endTimeText.setOnClickListener(v -> viewModel.onEndTimeClick());

        // The first spinner lists zone names from getZoneNames and the second lists ids from
        // getZoneIds; the draft selects each by index.
        timezoneSpinner.setOnItemSelectedListener(new FirstSpinnerSelectionListener(this));
        otherTimezoneSpinner.setOnItemSelectedListener(new SecondSpinnerSelectionListener(this));

        return view;
    }

    /**
     * Makes the date and time fields unclickable and grey
     */
    private void disableDateAndTimeFields(){
        // Only the start date and time and both timezone spinners are locked; the end date and
        // time stay editable.
        int grey = A().getColor(R.color.light_text_color);

        startDateText.setEnabled(false);
        startDateText.setTextColor(grey);
        // Passing all nulls removes whatever icons the layout placed around the text.
        startDateText.setCompoundDrawablesRelativeWithIntrinsicBounds(null,null,null,null);

        startTimeText.setEnabled(false);
        startTimeText.setTextColor(grey);
        startTimeText.setCompoundDrawablesRelativeWithIntrinsicBounds(null,null,null,null);


        timezoneSpinner.setEnabled(false);
        otherTimezoneSpinner.setEnabled(false);
    }

    /**
     * Makes all the fields unclickable and grey
     */
    private void disableAllFields() {
        // Locks every input, including the type spinner and image view, and hides the view found
        // as mini_camera_img through H().
        int grey = A().getColor(R.color.light_text_color);

        // A disabled view does not perform clicks, so the photo selection listener stops firing.
        eventImageView.setEnabled(false);

        eventTypeEdit.setEnabled(false);
        eventTypeEdit.setTextColor(grey);
        eventTypeEdit.setCompoundDrawablesRelativeWithIntrinsicBounds(null,null,null,null);

        eventCodeEdit.setEnabled(false);
        eventCodeEdit.setTextColor(grey);

        eventNameEdit.setEnabled(false);
        eventNameEdit.setTextColor(grey);

        startDateText.setEnabled(false);
        startDateText.setTextColor(grey);
        startDateText.setCompoundDrawablesRelativeWithIntrinsicBounds(null,null,null,null);

        startTimeText.setEnabled(false);
        startTimeText.setTextColor(grey);
        startTimeText.setCompoundDrawablesRelativeWithIntrinsicBounds(null,null,null,null);

        endDateText.setEnabled(false);
        endDateText.setTextColor(grey);
        endDateText.setCompoundDrawablesRelativeWithIntrinsicBounds(null,null,null,null);

        endTimeText.setEnabled(false);
        endTimeText.setTextColor(grey);
        endTimeText.setCompoundDrawablesRelativeWithIntrinsicBounds(null,null,null,null);

        timezoneSpinner.setEnabled(false);
        otherTimezoneSpinner.setEnabled(false);
        typeSpinner.setEnabled(false);

        cohostNameEdit.setEnabled(false);
        cohostNameEdit.setTextColor(grey);
        cohostNameEdit.setCompoundDrawablesRelativeWithIntrinsicBounds(null,null,null,null);

        hostNameEdit.setEnabled(false);
        hostNameEdit.setTextColor(grey);
        hostNameEdit.setCompoundDrawablesRelativeWithIntrinsicBounds(null,null,null,null);

        View miniCamLayout = H().findViewById(R.id.mini_camera_img);
        miniCamLayout.setVisibility(View.GONE);
    }

    @Override
    public void e(Bundle bundle) {
        super.e(bundle);

        // Stores the picker's state so a recreated fragment can restore it in the view-creating
        // method.
        imagePicker.saveState(bundle);
    }

    @Override
    public void observeViewModel(EditEventSettingsViewModel viewModel, q viewLifecycleOwner) {

        viewModel.getMessages().a(viewLifecycleOwner, new EventStateObserver(this));

        // A non-null saved event replaces activity.event, and an Intent with action
        // action_event_edited is passed to b_2.a(o()).a.
        viewModel.getSavedEvent().a(viewLifecycleOwner, event -> {
            Event e = event.getContent();
            if ( e != null ){
                activity.event = e;

                Intent intent = new Intent("action_event_edited");
                b_2.a(o()).a(intent);
            }
        });

        // true selects the normal spinner display layout and false the disabled-text one. Each
        // emission installs a new, empty adapter, which only a later getEventTypes emission fills.
        viewModel.getEventOver().a(viewLifecycleOwner, visibility -> {
            int layoutID = visibility ? R.layout.edit_event_tz_spinner_display :
                    R.layout.spinner_disabled_tv;

            typeAdapter = new ArrayAdapter<>(o(), layoutID);
            typeAdapter.setDropDownViewResource(R.layout.spinner_dropdown_layout_general);
            typeSpinner.setAdapter(typeAdapter);
        });

        // Both timezone spinners get fresh empty adapters with the same layout on each emission;
        // getZoneNames and getZoneIds refill them.
        viewModel.getStartInPast().a(viewLifecycleOwner, visibility -> {
            int layoutID = visibility ? R.layout.edit_event_tz_spinner_display :
                    R.layout.spinner_disabled_tv;

            timezoneAdapter = new ArrayAdapter<>(o(), layoutID);
            timezoneAdapter.setDropDownViewResource(R.layout.spinner_dropdown_layout_general);
            timezoneSpinner.setAdapter(timezoneAdapter);

            otherTimezoneAdapter = new ArrayAdapter<>(o(), layoutID);
            otherTimezoneAdapter.setDropDownViewResource(R.layout.spinner_dropdown_layout_general);
            otherTimezoneSpinner.setAdapter(otherTimezoneAdapter);
        });

        // typeAdapter is created only by the getEventOver observer, registered just above, so it
        // runs first when both hold values as the view starts. Items keep list order, so
        // draft.eventType.position indexes into them.
        viewModel.getEventTypes().a(viewLifecycleOwner, eventTypes -> {
            typeAdapter.clear();
            for (ListItem eventType : eventTypes) {
                typeAdapter.add(eventType);
            }
            typeAdapter.notifyDataSetChanged();
        });

        // Registered after the list observers, so on start the spinners are populated before the
        // positions below are applied.
        viewModel.getDraftLiveData().a(viewLifecycleOwner, draft -> {
            eventNameEdit.setText(draft.eventName);

            typeSpinner.setSelection(draft.eventType.position);

            eventTypeEdit.setText(draft.eventTypeText);
            hostNameEdit.setText(draft.hostName);
            cohostNameEdit.setText(draft.cohostName);
            eventCodeEdit.setText(draft.eventCode);

            C.a(o()).a(draft.image).a(eventImageView);



            startDateText.setText(draft.startDate);
            startTimeText.setText(draft.startTime);
            endDateText.setText(draft.endDate);
            endTimeText.setText(draft.endTime);

            otherTypeLayout.setVisibility((draft.showOtherType ? View.VISIBLE : View.GONE));

            cohostNameLayout.setVisibility((draft.showCohost ? View.VISIBLE : View.GONE));
            cohostNameEdit.setHint(draft.cohostHint);

            durationText.setText(draft.duration);

            timezoneSpinner.setSelection(draft.timezonePosition);

            otherTimezoneSpinner.setSelection(draft.otherTimezonePosition);

            otherTzLayout.setVisibility((draft.showOtherTimezone? View.VISIBLE : View.GONE));

            // Both flags only disable fields; no branch here enables them again, so a later draft
            // with false leaves them locked.
            if (draft.disableDateTime){
                disableDateAndTimeFields();
            }

            if (draft.disableAll){
                disableAllFields();
            }


        });

        viewModel.getEventCodeError().a(viewLifecycleOwner, errorEvent ->  {
            String error = errorEvent.getContent();
            if (error != null) eventCodeEdit.setText(error);
        });

        // The start picker cannot go before minMillis and the end picker cannot go after
        // maxMillis. ds.month goes straight to DatePickerDialog, which counts months from 0.
        viewModel.getDatePickerEvent().a(viewLifecycleOwner, action -> {
            EditEventSettingsViewModel.DatePickerState ds = action.getContent();
            if (ds != null){
                DatePickerDialog picker;
                if (ds.forStart){
                    picker = new DatePickerDialog(o(),
                            new StartDateSetListener(this, viewModel), ds.year, ds.month, ds.day);
                    picker.getDatePicker().setMinDate(ds.minMillis);
                }else {
                    picker = new DatePickerDialog(o(),
                            new EndDateSetListener(this, viewModel), ds.year, ds.month, ds.day);
                    picker.getDatePicker().setMaxDate(ds.maxMillis);
                }

                picker.show();
            }
        });

        viewModel.getTimePickerEvent().a(viewLifecycleOwner, action -> {
            EditEventSettingsViewModel.TimePickerState ts = action.getContent();
            if (ts != null){
                TimePickerDialog.OnTimeSetListener listener;
                if (ts.forStart){
                    // The chosen hour (0 to 23) and minute go to the view model, which decides the
                    // new draft.
                    listener = (TimePicker view, int hourOfDay, int minute) ->  viewModel.setStartTime(hourOfDay,minute);
                }else {
                    listener = (TimePicker view, int hourOfDay, int minute) -> viewModel.setEndTime(hourOfDay, minute);
                }

                // false gives a 12-hour clock display.
                new TimePickerDialog(o(), listener
                        , ts.hour, ts.minute, false).show();
            }
        });

        viewModel.getZoneNames().a(viewLifecycleOwner, CharSequences -> {
            timezoneAdapter.clear();
            for (String zoneId : CharSequences) {
                        timezoneAdapter.add(zoneId);
            }

            timezoneAdapter.notifyDataSetChanged();
        });

        viewModel.getZoneIds().a(viewLifecycleOwner, zoneIds -> {
            otherTimezoneAdapter.clear();
            for (String zoneId : zoneIds) {
                otherTimezoneAdapter.add(zoneId);
            }
            otherTimezoneAdapter.notifyDataSetChanged();
        });

        // Colour and enabled state both follow hasChanges, so an unchanged form shows a grey
        // button that ignores clicks.
        viewModel.getHasChanges().a(viewLifecycleOwner, hasChanges -> {
            saveButton.setTextColor(hasChanges ?
                    A().getColor(R.color.main_blue)
                    : A().getColor(R.color.options_menu_gray));
            saveButton.setEnabled(hasChanges);
        });

        // Null content is skipped; a non-null value opens the save prompt.
        viewModel.getConfirmSaveEvent().a(viewLifecycleOwner, action -> {
            if (action.getContent() != null) {
                showDiscardDialog();
            }
        });

        // Leaves through superOnBackPressed rather than onBackPressed, which the back button uses.
        viewModel.getConfirmDiscardEvent().a(viewLifecycleOwner, action -> {
            if (action.getContent() != null) {
                activity.superOnBackPressed();
            }
        });

        // Looks up progress_bar on every emission through H() and shows it only while the value is
        // true.
        viewModel.getLoadingState().a(viewLifecycleOwner, enabled -> {
            H().findViewById(R.id.progress_bar).setVisibility(enabled ? View.VISIBLE : View.GONE);
        });
    }

    /**
     * Keeps only onTextChanged and passes its text on as a String; the before and after callbacks
     * do nothing.
     */
    abstract class SimpleTextWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            onText(charSequence.toString());
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }

        public abstract void onText(String text);
    }

    @Override
    public void W() {
        super.W();
        // A selected photo is sent to the view model and shown in the image view. reset() then
        // clears the picker, so a later W() call does not apply the same file again.
        if (imagePicker.isPhotoSelected()){
            viewModel.setEventImage(imagePicker.getPhotoFile());
            C.a(activity).a(imagePicker.getPhotoFile());
            C.a(activity)
                    .b(imagePicker.getPhotoFile())
                    .a(eventImageView);

            imagePicker.reset();
        }
    }

    @Override
    public void a(int requestCode, int resultCode, Intent data) {
        super.a(requestCode, resultCode, data);
        // The picker records the activity result here; W() is where a selected photo is taken from
        // it.
        imagePicker.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Only triggers the view model's confirm event; the fields change only when its observers
     * emit.
     */
    public void refreshEvent() {
        viewModel.emitConfirmEvent();
    }
}
