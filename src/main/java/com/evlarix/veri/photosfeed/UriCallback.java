/*
 * Declares one callback method that receives a ready Uri.
 */
package com.evlarix.veri.photosfeed;

import android.net.Uri;

public abstract class UriCallback {
    public abstract void onUriReady(Uri uri);
}
