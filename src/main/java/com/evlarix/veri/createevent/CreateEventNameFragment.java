/*
 * Runs the naming step: two host fields, a final event name and an event hash code. Editing a host
 * rebuilds the suggested final name through the view model, unless the draft marks the final name
 * as hand-edited. The hash code is validated on focus loss or the search action. The view model's
 * hash code state fills the field, toggles a progress bar and colours a status line. bindEventData
 * fills all four fields from the draft, and Next submits them trimmed through submitNames.
 */
package com.evlarix.veri.createevent;

import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.evlarix.veri.R;
import com.evlarix.veri.createevent.viewmodel.CreateEventViewModel2;
import com.evlarix.veri.createevent.viewmodel.StatusMessage;

public class CreateEventNameFragment extends CreateEventBaseFragment {

    final String logTag = "FragmentStepEventType";

    View host2Layout;

    EditText host1Et;
    EditText host2Et;
    EditText finalNameEt;

    TextView hashStatusTv;
    EditText hashCodeEt;
    View hashProgBar;

    /**
     * false until the first programmatic write. After that, each flag is false only while
     * setFinalName or setHashCode is writing its field.
     */
    boolean finalNameWatchSuppressed;
    boolean hashWatchSuppressed;

    public CreateEventNameFragment() {
        super();
    }

    @Override
    protected int getBackIconRes() {
        return R.drawable.left_carat_1;
    }

    @Override
    public int getContentLayoutRes() {
        return R.layout.create_event_name_layout;
    }

    private void showHashStatus(StatusMessage status) {
        hashStatusTv.setText(status.message);

        hashStatusTv.setTextColor(status.success ?
                A().getColor(R.color.success_green) : A().getColor(R.color.error_red));
    }

    /**
     * Package-private because Host1TextWatcher and Host2TextWatcher call it with a rebuilt name.
     */
    void setFinalName(String name) {

        finalNameWatchSuppressed = false;
        finalNameEt.setText(name);
        finalNameWatchSuppressed = true;
    }

    private void setHashCode(String hashCode) {
        hashWatchSuppressed = false;
        hashCodeEt.setText(hashCode);
        hashWatchSuppressed = true;
    }

    @Override
    public void a(View v, Bundle savedInstanceState) {
        super.a(v, savedInstanceState);

        host2Layout = v.findViewById(R.id.host2_layout);

        host1Et = v.findViewById(R.id.host1_et);
        host2Et = v.findViewById(R.id.host2_et);

        hashCodeEt = v.findViewById(R.id.hash_code_et);
        finalNameEt = v.findViewById(R.id.final_name_et);
        hashProgBar = v.findViewById(R.id.hash_prog_bar);
        hashStatusTv = v.findViewById(R.id.hash_status_tv);

        //set filters to make capitals and limit the length
        hashCodeEt.setFilters(new InputFilter[]{
                new InputFilter.AllCaps(),
                new InputFilter.LengthFilter(40)
        });

        // Filters set just above uppercase the input and cap it at 40 characters. This watcher,
        // focus loss and the search action all react to the result.
        hashCodeEt.addTextChangedListener(new HashCodeTextWatcher(this));
        hashCodeEt.setOnFocusChangeListener(new HashCodeFocusListener(this));
        hashCodeEt.setOnEditorActionListener(new HashCodeEditorActionListener(this));

        host1Et.addTextChangedListener(new Host1TextWatcher(this));
        host2Et.addTextChangedListener(new Host2TextWatcher(this));

        // One instance of each is shared by both host fields, because they always validate host1
        // and host2 together, whichever field fired.
        HostFocusListener focusListener = new HostFocusListener(this);
        HostEditorActionListener eal = new HostEditorActionListener(this);

        host1Et.setOnEditorActionListener(eal);
        host1Et.setOnFocusChangeListener(focusListener);

        host2Et.setOnFocusChangeListener(focusListener);
        host2Et.setOnEditorActionListener(eal);

        finalNameEt.addTextChangedListener(new FinalNameTextWatcher(this));
    }

    @Override
    protected void bindEventData(CreateEventViewModel2.EventDraft draft) {
        host2Layout.setVisibility(draft.hasHost2 ? View.VISIBLE : View.GONE);
        // A hostMode of 2 picks ce_cohost_hint_opt; any other value picks ce_cohost_hint.
        host2Et.setHint(draft.eventType.hostMode == 2 ? a(R.string.ce_cohost_hint_opt) : a(R.string.ce_cohost_hint));
        // Setting the host texts fires the host watchers, which may rebuild the final name.
        // setFinalName runs after them, so the draft's own final name is what remains.
        host1Et.setText(draft.host1);
        host2Et.setText(draft.host2);

        setFinalName(draft.finalName);
        setHashCode(draft.eventHashCode);
    }

    @Override
    public void c(Bundle savedInstanceState) {
        super.c(savedInstanceState);

        // Codes from the view model are written through setHashCode, the same path as
        // bindEventData.
        viewModel.getHashCodeState().getCode().a(this, s -> setHashCode(s));

        // The bar is GONE, not INVISIBLE, when no check is running.
        viewModel.getHashCodeState().getChecking().a(this, b -> hashProgBar.setVisibility(b ? View.VISIBLE : View.GONE));

        // showHashStatus colours the message success_green when status.success is set, otherwise
        // error_red.
        viewModel.getHashCodeState().getStatus().a(this, this::showHashStatus);
    }


    @Override
    protected void onNextClicked() {
        // All four values are trimmed here, though the validation listeners pass them untrimmed.
        this.viewModel.submitNames(host1Et.getText().toString().trim(),
                host2Et.getText().toString().trim(),
                finalNameEt.getText().toString().trim(),
                hashCodeEt.getText().toString().trim());
    }
}
