/*
 * Holds the subject, body and recipient address of a feedback message.
 */
package com.evlarix.veri.assetviewer.report;

public class ReportFeedback {
    public String subject;
    public String body;
    public String email;
}
