/*
 * Routes a click on the sheet to onBackPressed on the object returned by the sheet's h() call.
 */
package com.evlarix.veri.photosfeed;

import android.view.View;

class BackClickListener implements View.OnClickListener {
    final MoreActionSheet sheet;

    BackClickListener(MoreActionSheet moreActionSheet) {
        sheet = moreActionSheet;
    }

    @Override
    public void onClick(View v) {
        sheet.h().onBackPressed();
    }
}
