/*
 * Runs once the asset response has arrived and chooses how the single-asset screen shows it. With
 * a zoom rectangle set, it loads the saved thumbnail file and shows the asset with a transition.
 * Otherwise it asks the activity for write permission.
 */
package com.evlarix.veri.misc;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;

import com.evlarix.veri.api.response.AssetResponse;

import java.io.File;

class ThumbnailRunnable implements Runnable{

    final ViewerCallback owner;
    final AssetResponse asset;
    ThumbnailRunnable(ViewerCallback owner, AssetResponse asset)
    {
        this.owner = owner;
        this.asset = asset;
    }

    @Override
    public void run() {
        // The activity is reached through ViewerCallback and then AssetListCallback.
        SingleAssetViewActivity singleAssetView = this.owner.activity.activity;
        if (singleAssetView.zoomRect != null){
            File dataFile = new File(singleAssetView.getFilesDir(), "thumb_av");
            Uri resultUri = Uri.fromFile(dataFile);
            Bitmap image = ImageProcessor.loadBitmap(owner.activity.activity, resultUri);
            BitmapDrawable draw = new BitmapDrawable(owner.activity.activity.getResources(), image);
            singleAssetView.thumbnail = draw;
            singleAssetView.showAssetWithTransition(asset.asset, draw);
        } else {
            singleAssetView.requestWritePermission(asset.asset);
        }
    }
}
