package com.evlarix.veri.assetviewer.report;

/**
 * Guest id and chosen reason passed to the report form page.
 */
public class ReportRequest {
    public long guestId;
    public String reason;
}
