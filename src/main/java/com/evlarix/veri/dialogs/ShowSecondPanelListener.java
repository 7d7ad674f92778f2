/*
 * Swaps the review popup from its first panel to its second and leaves the dialog open;
 * onCreateView must already have set both panel fields.
 */
package com.evlarix.veri.dialogs;

import android.view.View;

class ShowSecondPanelListener implements View.OnClickListener {
    final ReviewPopupDialog dialog;

    ShowSecondPanelListener(ReviewPopupDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        dialog.firstPanel.setVisibility(View.GONE);
        dialog.secondPanel.setVisibility(View.VISIBLE);
    }
}
