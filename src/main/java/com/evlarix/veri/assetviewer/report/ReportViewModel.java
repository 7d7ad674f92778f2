/*
 * Drives a report screen over a two-level tree of reasons built in the constructor, and publishes
 * state through LiveData. selectReason does one of three things: a reason with children opens it
 * as step 2, the report-user entry emits a feedback message, and any other leaf submits the
 * report, after which the thank-you node is shown. goBack steps up one level, opens the report
 * form from the thank-you screen, or finishes. The submitting flag blocks a second submission
 * while one is in flight. The constructor and the callbacks all use setValue, which LiveData only
 * allows on the main thread.
 */
package com.evlarix.veri.assetviewer.report;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.MutableLiveData;

import com.evlarix.veri.AppComponents;
import com.evlarix.veri.AppUtils;
import com.evlarix.veri.analytics.Analytics;
import com.evlarix.veri.analytics.AnalyticsEvent;
import com.evlarix.veri.api.Callback;
import com.evlarix.veri.api.model.AssetReport;
import com.evlarix.veri.model.Event;

public class ReportViewModel extends ViewModel {

    private MutableLiveData<ReportReason> reasonLiveData = new MutableLiveData<>();
    private MutableLiveData<Integer> stepLiveData = new MutableLiveData<>();
    private MutableLiveData<com.evlarix.veri.viewmodel.Event<ReportRequest>> pageLiveData = new MutableLiveData<>();
    private MutableLiveData<Boolean> submittingLiveData = new MutableLiveData<>();
    private MutableLiveData<String> errorLiveData = new MutableLiveData<>();
    private MutableLiveData<Void> finishLiveData = new MutableLiveData<>();
    private MutableLiveData<Boolean> successLiveData = new MutableLiveData<>();
    private MutableLiveData<com.evlarix.veri.viewmodel.Event<ReportFeedback>> feedbackLiveData = new MutableLiveData<>();

    /**
     * thankYouReason is a separate root with no parent, shown after a successful submission. Code
     * compares currentReason to it by identity to detect the thank-you screen.
     */
    ReportReason thankYouReason;
    ReportReason rootReason;
    ReportReason currentReason;

    AppComponents components;
    long assetId;
    long reportedUserId;
    Event event;

    /**
     * Set only by submitReport, and later carried into the report form request.
     */
    String selectedReason;

    boolean submitting = false;

    public ReportViewModel(AppComponents components, long assetId, long reportedUserId, Event event){
        this.components = components;
        this.assetId = assetId;
        this.reportedUserId = reportedUserId;
        this.event = event;

        // Its single child is a leaf; selecting it opens the report form rather than submitting
        // again.
        thankYouReason = new ReportReason("Thank you");
        thankYouReason.addChild(new ReportReason("Thank you for your report. We will remove this if it violates our Community Guidelines."));

        rootReason = new ReportReason("Why would you like to report this?");

        rootReason.addChild(new ReportReason("This is spam or scam"));


        ReportReason puts = new ReportReason("This puts people at risk");
        puts.addChild(new ReportReason("Self-harm or suicidal content"));
        puts.addChild(new ReportReason("Harassment or bullying"));
        puts.addChild(new ReportReason("Drug use"));
        rootReason.addChild(puts);

        ReportReason shouldnt = new ReportReason("This shouldn't be on The Guest");
        shouldnt.addChild(new ReportReason("Nudity or pornography"));
        shouldnt.addChild(new ReportReason("Graphic violence"));
        shouldnt.addChild(new ReportReason("Hate speech or symbol"));
        shouldnt.addChild(new ReportReason("Intellectual property violation"));
        rootReason.addChild(shouldnt);

        rootReason.addChild(new ReportReason("This is just a bad pic / vid"));

        ReportReason reportUser = new ReportReason("Report this user");
        reportUser.isReportUser = true;
        rootReason.addChild(reportUser);

        // Starts on the root menu at step 1.
        currentReason = rootReason;

        reasonLiveData.setValue(currentReason);
        stepLiveData.setValue(1);
    }

    /**
     * Keeps the guard flag and the published value in step.
     */
    private void setSubmitting(boolean b){
        submitting = b;
        submittingLiveData.setValue(b);
    }

    private void submitReport(ReportReason reason){
        // A second call while a request is in flight does nothing. The flag is cleared on both
        // error and success.
        if (!submitting) {

            setSubmitting(true);

            AssetReport assetReport = new AssetReport();
            assetReport.assetId = assetId;
            assetReport.reason = reason.title;
            // Recorded before the request completes, so even a failed submission leaves the reason
            // available to openReportForm.
            selectedReason = reason.title;

            components.getDataRepo().reportAsset(assetReport, new Callback<Void>() {
                @Override
                public void onError(String reason) {
                    setSubmitting(false);
                    errorLiveData.setValue(reason);
                }

                @Override
                public void onSuccess(Void data, Object... extra) {
                    setSubmitting(false);
                    // On success the screen switches to the thank-you node at step 1.
                    successLiveData.setValue(true);
                    currentReason = thankYouReason;
                    stepLiveData.setValue(1);
                    reasonLiveData.setValue(currentReason);
                }
            });
        }
    }

    private void sendFeedback(){
        // This path only tracks analytics and builds a message; no report request is sent.
        Analytics.track(new AnalyticsEvent.Builder()
                .setEventName("Event Interaction")
                .setAction("report")
                .addProperty("reportReason", "report guest")
                .addProperty("reportedGuestID", reportedUserId)
                .build());

        String type = "";
        // The first matching check wins: upcoming, then live, otherwise past. For a live event the
        // subject becomes "User Reported - LIVE EVENT".
        if (AppUtils.isUpcoming(event)){
            type = "UPCOMING EVENT";
        } else if (AppUtils.isLive(event)){
            type = "LIVE EVENT";
        } else {
            type = "PAST EVENT";
        }

        String subject = "User Reported - " + type;

        String body1 = "userReportedID: " + reportedUserId;
        String body2 = "eventID: " + event.id;

        // The body ends with the reported user id and the event id on separate lines.
        String body = "Please detail below why this user should be banned from the event. Our team will review within 24h. Note: the administrator of this event can ban this user immediately.\n\n" + body1 + "\n" + body2;

        ReportFeedback feedback = new ReportFeedback();
        feedback.body = body;
        feedback.subject = subject;
        feedback.email = "feedback@company.example";

        feedbackLiveData.setValue(new com.evlarix.veri.viewmodel.Event(feedback));
    }

    private void openReportForm(){
        ReportRequest request = new ReportRequest();
        request.assetId = assetId;
        request.reason = selectedReason;

        // The request is wrapped in Event before it is published.
        pageLiveData.setValue(new com.evlarix.veri.viewmodel.Event(request));
    }

    public void selectReason(ReportReason reason){
        // A reason with children opens as step 2. Because the tree is two levels deep, only root
        // children can lead here.
        if (reason.children != null && !reason.children.isEmpty()) {
            stepLiveData.setValue(2);
            currentReason = reason;
            reasonLiveData.setValue(reason);
        } else if (reason.isReportUser){
            sendFeedback();
        } else {
            // A leaf chosen on the thank-you screen opens the form; a leaf chosen anywhere else is
            // submitted.
            if (currentReason == thankYouReason){
                openReportForm();
            } else {
                submitReport(reason);
            }
        }
    }

    public void goBack(){
        // On the thank-you screen, going back opens the report form instead of returning to the
        // menu.
        if (currentReason == thankYouReason){
            openReportForm();
        } else if (currentReason.parent != null){
            // Going up always lands on a root, which is shown as step 1.
            stepLiveData.setValue(1);
            currentReason = currentReason.parent;
            reasonLiveData.setValue(currentReason);
        } else {
            // Back from a root other than the thank-you node emits a finish signal with a null
            // value.
            finishLiveData.setValue(null);
        }
    }

    public MutableLiveData<ReportReason> getReasonLiveData() {
        return reasonLiveData;
    }

    public MutableLiveData<Integer> getStepLiveData() {
        return stepLiveData;
    }

    public MutableLiveData<com.evlarix.veri.viewmodel.Event<ReportRequest>> getPageLiveData() {
        return pageLiveData;
    }

    public MutableLiveData<String> getErrorLiveData() {
        return errorLiveData;
    }

    public MutableLiveData<Boolean> getSubmittingLiveData() {
        return submittingLiveData;
    }

    public MutableLiveData<Void> getFinishLiveData() {
        return finishLiveData;
    }

    public MutableLiveData<Boolean> getSuccessLiveData() {
        return successLiveData;
    }

    public MutableLiveData<com.evlarix.veri.viewmodel.Event<ReportFeedback>> getFeedbackLiveData() {
        return feedbackLiveData;
    }
}
