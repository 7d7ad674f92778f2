/*
 * Result handler for a like request: it enables the fragment's like button again whether the
 * request succeeds or fails, and changes nothing else.
 */
package com.evlarix.veri.assetviewer;

import com.evlarix.veri.api.Callback;

class LikeCallback  extends Callback<Void> {
    final LikeClickListener parent;
    LikeCallback(LikeClickListener parent){
        this.parent = parent;
    }

    @Override
    public void onError(String err) {
        parent.fragment.likeButton.setEnabled(true);
    }

    @Override
    public void onSuccess(Void result, Object... extra) {
        parent.fragment.likeButton.setEnabled(true);
    }
}
