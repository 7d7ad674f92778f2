/*
 * Edits the host and co-host names, the event title built from them, and the event code. Typing a
 * name rebuilds the title through buildEventTitle until the draft is marked saved, which happens
 * once the user edits the title by hand. Leaving a name field or using its editor action calls
 * requestEventHash. The code is checked with checkEventCode when its field loses focus or on the
 * search action, and the invite state's hash, loading and status LiveData redraw the code,
 * progress bar and status line. Next sends all four trimmed values to confirmEventDetails.
 */
package com.evlarix.veri.createevent;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.evlarix.veri.R;
import com.evlarix.veri.createevent.datetime.CodeAvailability;
import com.evlarix.veri.createevent.datetime.CreateEventViewModel2;

public class EventNameFragment extends CreateEventBaseFragment {

    final String tag = "FragmentStepEventType";

    View cohostLayout, hashProgress;
    TextView hashStatusText;
    EditText hostField, cohostField, hashCodeField, finalNameField;
    // false while the field text is being set from code, so the watchers ignore that change
    private boolean finalNameUpdating, hashCodeUpdating;

    public EventNameFragment() {
        // Required empty public constructor
    }

    @Override
    public int getContentLayout() {
        return R.layout.create_event_name_layout;
    }

    @Override
    protected int getBackIconRes() {
        return R.drawable.left_carat_1;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A new hash is written through setHashCode, so the code watcher does not treat it as a
        // user edit.
        viewModel.getInviteState().getHash().observe(this, hash -> setHashCode(hash));
        viewModel.getInviteState().getLoading().observe(this, isVisible -> setHashProgressVisible(isVisible));
        viewModel.getInviteState().getStatus().observe(this, state -> showHashStatus(state));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        cohostLayout = view.findViewById(R.id.host2_layout);
        hostField = view.findViewById(R.id.host1_et);
        cohostField = view.findViewById(R.id.host2_et);
        hashCodeField = view.findViewById(R.id.hash_code_et);
        finalNameField = view.findViewById(R.id.final_name_et);
        hashProgress = view.findViewById(R.id.hash_prog_bar);
        hashStatusText = view.findViewById(R.id.hash_status_tv);

        // AllCaps uppercases entered text, and LengthFilter caps it at 40 characters, e.g. a
        // 45-character paste keeps only the first 40.
        hashCodeField.setFilters(new InputFilter[] {
                new InputFilter.AllCaps(),
                new InputFilter.LengthFilter(40)
        });
        hashCodeField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                // Only edits made outside setHashCode call dismiss. Because the flag starts false,
                // edits before the first setHashCode call are ignored as well.
                if (hashCodeUpdating) {
                    viewModel.dismiss();
                }
            }
        });
        hashCodeField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    // The code is checked untrimmed here, while performNext sends it trimmed.
                    viewModel.checkEventCode(hashCodeField.getText().toString());
                }
            }
        });
        hashCodeField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the search action starts a check; returning false leaves the action
                // unconsumed.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    viewModel.checkEventCode(hashCodeField.getText().toString());
                }
                return false;
            }
        });
        hostField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // Once isSaved is set, the generated title is left alone, so a title typed by hand
                // is not overwritten by later name edits.
                if (!viewModel.getDraft().isSaved) {
                    setFinalName(viewModel.buildEventTitle(hostField.getText().toString(), cohostField.getText().toString()));
                }
            }
        });
        cohostField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                if (!viewModel.getDraft().isSaved) {
                    setFinalName(viewModel.buildEventTitle(hostField.getText().toString(), cohostField.getText().toString()));
                }
            }
        });
        // Both name fields share one focus listener and one action listener, and each always sends
        // both current texts.
        View.OnFocusChangeListener hostFocusListener = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    viewModel.requestEventHash(hostField.getText().toString(), cohostField.getText().toString());
                }
            }
        };
        TextView.OnEditorActionListener hostActionListener = new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Unlike on the code field, any editor action here requests a hash, not only
                // search.
                viewModel.requestEventHash(hostField.getText().toString(), cohostField.getText().toString());
                return false;
            }
        };
        hostField.setOnEditorActionListener(hostActionListener);
        hostField.setOnFocusChangeListener(hostFocusListener);
        cohostField.setOnFocusChangeListener(hostFocusListener);
        cohostField.setOnEditorActionListener(hostActionListener);
        finalNameField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // A change outside setFinalName marks the draft saved, which freezes the title.
                // The flag starts false, so edits before the first setFinalName call do not count.
                if (finalNameUpdating) {
                    viewModel.getDraft().isSaved = true;
                }
            }
        });
    }

    @Override
    protected void onEventData(CreateEventViewModel2.EventDraft draft) {
        // The co-host row appears only when showCohost is set. Cohost mode 2 gets the ce_cohost_hint_opt hint,
        // all others ce_cohost_hint.
        cohostLayout.setVisibility(draft.showCohost ? View.VISIBLE : View.GONE);
        cohostField.setHint(getString(draft.eventType.cohostMode == 2 ? R.string.ce_cohost_hint_opt : R.string.ce_cohost_hint));
        // Setting the names fires their watchers, which can rebuild the title unless the draft is
        // saved; setFinalName then writes draft.name over that result.
        hostField.setText(draft.host);
        cohostField.setText(draft.cohost);
        setFinalName(draft.name);
        setHashCode(draft.eventCode);
    }

    @Override
    protected void performNext() {
        viewModel.confirmEventDetails(hostField.getText().toString().trim(),
                cohostField.getText().toString().trim(),
                finalNameField.getText().toString().trim(),
                hashCodeField.getText().toString().trim());
    }

    private void showHashStatus(CodeAvailability status) {
        hashStatusText.setText(status.message);
        // Green when the code is available, red otherwise.
        hashStatusText.setTextColor(status.available ? getResources().getColor(R.color.success_green)
                : getResources().getColor(R.color.error_red));
    }

    private void setHashProgressVisible(Boolean visible) {
        hashProgress.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void setFinalName(String name) {
        // The flag is cleared around setText so the title watcher ignores this change, then set
        // true so later typing counts as a manual edit.
        finalNameUpdating = false;
        finalNameField.setText(name);
        finalNameUpdating = true;
    }

    private void setHashCode(String hash) {
        // Same guard as setFinalName, for the code watcher.
        hashCodeUpdating = false;
        hashCodeField.setText(hash);
        hashCodeUpdating = true;
    }

}
