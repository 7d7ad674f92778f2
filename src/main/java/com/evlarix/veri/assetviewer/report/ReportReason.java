/*
 * A node in a tree of report reasons. Each node holds a title, its list of children and a link
 * back to its parent.
 */
package com.evlarix.veri.assetviewer.report;

import java.io.Serializable;
import java.util.ArrayList;

public class ReportReason implements Serializable {
    public ReportReason parent;
    public String title;
    public ArrayList<ReportReason> children;
    public boolean selectable;
    public boolean isReportUser;

    public ReportReason(String title) {
        this.title = title;
        children = new ArrayList<>();
        selectable = true;
        isReportUser = false;
    }

    /**
     * Sets the parent link before adding the child, so walking up through parent works from any
     * child added here.
     */
    public void addChild(ReportReason child) {
        child.parent = this;
        children.add(child);
    }
}
