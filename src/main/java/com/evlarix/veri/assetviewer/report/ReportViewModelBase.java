/*
 * Adds nothing to BaseViewModel; it only passes the AppComponents to the superclass constructor.
 */
package com.evlarix.veri.assetviewer.report;

import com.evlarix.veri.AppComponents;
import com.evlarix.veri.viewmodel.BaseViewModel;

public class ReportViewModelBase extends BaseViewModel {
    public ReportViewModelBase(AppComponents api) {
        super(api);
    }
}
