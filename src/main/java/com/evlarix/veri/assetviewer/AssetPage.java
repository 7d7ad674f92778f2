/*
 * Base class for one pager page. The adapter binds an asset to it, pauses or resumes it as it
 * leaves or becomes the selected page, and releases it when the page is destroyed.
 */
package com.evlarix.veri.assetviewer;

import android.content.Context;
import android.widget.FrameLayout;

import com.evlarix.veri.api.dto.AssetWrapper;
import com.evlarix.veri.model.Asset;

public abstract class AssetPage extends FrameLayout {

    public AssetPage(Context context) {
        super(context);
    }

    public abstract void release();

    public abstract void bind(Asset asset, AssetWrapper response, int position);

    public abstract void pause();

    public abstract void resume();

    public abstract boolean isBlockingPaging();

}
