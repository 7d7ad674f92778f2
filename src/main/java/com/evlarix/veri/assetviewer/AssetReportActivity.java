/*
 * Runs a multi-step flow for reporting an asset, with ReportViewModel owning the state. onCreate
 * reads the asset id, user id and event JSON from the intent, then builds the view model through
 * ViewModelFactory, which reads those fields. It then observes each LiveData stream and finally
 * inflates the views. The view model publishes several things: the current reason node, which
 * ReasonAdapter lists; the step, which swaps the back icon; feedback, which becomes an email
 * intent; and page or finish events, which end the activity. The hardware back key, the back
 * button and the done button all call viewModel.goBack(), so the view model decides whether to
 * step back or close.
 */
package com.evlarix.veri.assetviewer;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.evlarix.veri.BaseActivity;
import com.evlarix.veri.R;
import com.evlarix.veri.assetviewer.report.ReportFeedback;
import com.evlarix.veri.assetviewer.report.ReportReason;
import com.evlarix.veri.assetviewer.report.ReportRequest;
import com.evlarix.veri.assetviewer.report.ReportViewModel;
import com.evlarix.veri.model.Event;

public class AssetReportActivity extends BaseActivity {
    final String tag = getClass().getSimpleName();

    long assetId;
    Event event;
    long userId;
    ImageView backButton;
    View doneButton;
    View progressBar;
    ReasonAdapter adapter;
    RecyclerView rv;
    ReportViewModel viewModel;

    @Override
    public void onBackPressed() {
        viewModel.goBack();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // A missing extra leaves the id as -1, which is passed on to the view model unchanged.
        assetId = intent.getLongExtra("key_asset_id", -1);
        userId = intent.getLongExtra("key_user_id", -1);

        // grab event from json string obj
        String eventJson = intent.getStringExtra("key_event_json");
        event = new Gson().fromJson(eventJson, Event.class);

        // ViewModelFactory reads assetId, userId and event, so they must be assigned before this
        // line. The provider calls the factory only when no ReportViewModel is already kept for
        // this activity.
        viewModel = ViewModelProviders.of(this, new ViewModelFactory()).get(ReportViewModel.class);

        // LiveData delivers values only once the activity is at least started, so the views
        // inflated below exist before any of these observers runs.
        viewModel.getReasonLiveData().observe(this, this::onReasonSelected);
        viewModel.getSubmittingLiveData().observe(this, this::setProgressVisible);
        viewModel.getErrorLiveData().observe(this, this::showToast);
        viewModel.getStepLiveData().observe(this, this::updateBackIcon);
        viewModel.getFeedbackLiveData().observe(this, this::onEmailResource);
        viewModel.getFinishLiveData().observe(this, this::onFinished);
        viewModel.getPageLiveData().observe(this, new Observer<com.evlarix.veri.viewmodel.Event<ReportRequest>>() {
            @Override
            public void onChanged(com.evlarix.veri.viewmodel.Event<ReportRequest> event) {
                // When the event holds a request, the result carries the removed asset's id and
                // the report reason under these keys. The activity finishes either way; with no
                // request it ends without calling setResult.
                ReportRequest responseData = event.getContentIfNotHandled();
                if (responseData != null) {
                    Intent intent = new Intent();
                    intent.putExtra("ASSED_REMOVED_ID", responseData.assetId);
                    intent.putExtra("key_report_reason", responseData.reason);
                    setResult(RESULT_OK, intent);
                }
                finish();
            }
        });
        viewModel.getSuccessLiveData().observe(this, this::setDoneVisible);

        View v = getLayoutInflater().inflate(R.layout.report_asset_layout, null);
        backButton = v.findViewById(R.id.back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        doneButton = v.findViewById(R.id.done_button);
        doneButton.setOnClickListener(this::onDoneClicked);
        progressBar = v.findViewById(R.id.progress_bar);
        rv = v.findViewById(R.id.recycler_view);
        rv.setLayoutManager(new LinearLayoutManager(this));
        adapter = new ReasonAdapter();
        rv.setAdapter(adapter);

        setContentView(v);
    }

    private void onDoneClicked(View v) {
        viewModel.goBack();
    }

    private void onReasonSelected(ReportReason reason) {
        adapter.setReasonList(reason);
    }

    private void onEmailResource(com.evlarix.veri.viewmodel.Event<ReportFeedback> event) {
        ReportFeedback data = event.getContentIfNotHandled();
        if (data != null) {
            // The feedback becomes an email compose intent. The message/rfc822 type limits the
            // chooser to apps that handle mail, with the recipient, subject and body filled in.
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("message/rfc822");
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{data.email});
            intent.putExtra(Intent.EXTRA_SUBJECT, data.subject);
            intent.putExtra(Intent.EXTRA_TEXT, data.body);
            startActivity(intent);
        }
    }

    private void setDoneVisible(Boolean visible) {
        doneButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    // step 2 shows a back arrow, every other step a close icon
    private void updateBackIcon(Integer step) {
        backButton.setImageDrawable(getResources().getDrawable(step == 2 ? R.drawable.left_carat_1 : R.drawable.close_x));
    }

    private void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    private void onFinished(Void data) {
        finish();
    }

    private void setProgressVisible(Boolean visible) {
        progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
    /**
     * Lists the children of the current reason node. Tapping a row sends that child to the view
     * model, which then publishes the next node through the reason LiveData, and setReasonList
     * redraws the list.
     */
    private class ReasonAdapter extends RecyclerView.Adapter {
        ReportReason reasonList;

        @Override
        public int getItemCount() {
            return reasonList.children.size();
        }

        public void bindReason(ReasonViewHolder viewHolder, int position) {
            ReportReason reason = reasonList.children.get(position);

            viewHolder.reasonText.setText(reason.title);
            // Only reasons marked selectable show the right arrow. Reasons that report the user
            // are drawn in coral, all others in black.
            viewHolder.arrowView.setVisibility(reason.selectable ?
                    View.VISIBLE : View.GONE);
            // The holder keeps the bound reason, so after a row is recycled its click reports the
            // reason it now shows.
            viewHolder.reasonItem = reason;
            viewHolder.reasonText.setTextColor(reason.isReportUser ?
                    getResources().getColor(R.color.cta_coral) :
                    getResources().getColor(R.color.black));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
            bindReason((ReasonViewHolder) holder, i);
        }

        public void setReasonList(ReportReason reasonList) {
            this.reasonList = reasonList;
            notifyDataSetChanged();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            return createReasonHolder(viewGroup, i);
        }

        public ReasonViewHolder createReasonHolder(ViewGroup parent, int viewType) {
            return new ReasonViewHolder(getLayoutInflater().inflate(R.layout.asset_report_row, null));
        }
    }

    class ReasonViewHolder extends RecyclerView.ViewHolder {
        ImageView arrowView;
        ReportReason reasonItem;
        TextView reasonText;

        public ReasonViewHolder(View v) {
            super(v);
            arrowView = v.findViewById(R.id.report_asset_right_arrow);
            reasonText = v.findViewById(R.id.reason_text_view);

            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewModel.selectReason(reasonItem);
                }
            });
        }
    }

    /**
     * Builds only ReportViewModel, using the component graph from BaseActivity; any other
     * requested class throws IllegalArgumentException.
     */
    class ViewModelFactory implements ViewModelProvider.Factory {
        @Override
        public <T extends ViewModel> T create(Class<T> modelClass) {
            if (modelClass.isAssignableFrom(ReportViewModel.class)) {
                return (T) new ReportViewModel(getComponents(), assetId, userId, event);
            } else {
                throw new IllegalArgumentException("Unassignable class");
            }
        }
    }
}
