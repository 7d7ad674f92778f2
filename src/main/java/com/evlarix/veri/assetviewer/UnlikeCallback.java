package com.evlarix.veri.assetviewer;

import com.evlarix.veri.api.Callback;

/**
 * Callback for the unlike request; it only re-enables the button that the click disabled.
 */
class UnlikeCallback extends Callback<Void> {
    final LikeClickListener clickListener;

    UnlikeCallback(LikeClickListener listener) {
        this.clickListener = listener;
    }

    @Override
    public void onError(String error) {
        clickListener.fragment.likeButton.setEnabled(true);
    }

    @Override
    public void onSuccess(Void response, Object... args) {
        clickListener.fragment.likeButton.setEnabled(true);
    }
}
