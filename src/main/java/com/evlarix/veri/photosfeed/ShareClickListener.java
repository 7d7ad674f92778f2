/*
 * Click handler on the sheet's share entry that calls share() on the listener set through
 * setListener.
 */
package com.evlarix.veri.photosfeed;

import android.view.View;

class ShareClickListener implements View.OnClickListener {
    final MoreActionSheet sheet;

    ShareClickListener(MoreActionSheet moreActionSheet) {
        sheet = moreActionSheet;
    }

    @Override
    public void onClick(View v) {
        sheet.listener.share();
    }
}
