/*
 * Click handler on the sheet's download entry that calls download() on the listener set through
 * setListener.
 */
package com.evlarix.veri.photosfeed;

import android.view.View;

class DownloadClickListener implements View.OnClickListener {
    final MoreActionSheet sheet;

    DownloadClickListener(MoreActionSheet moreActionSheet) {
        sheet = moreActionSheet;
    }

    @Override
    public void onClick(View v) {
        sheet.listener.download();
    }
}
