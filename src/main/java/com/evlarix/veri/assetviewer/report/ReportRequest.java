package com.evlarix.veri.assetviewer.report;

/**
 * Asset id and chosen reason passed to the report form page.
 */
public class ReportRequest {
    public long assetId;
    public String reason;
}
