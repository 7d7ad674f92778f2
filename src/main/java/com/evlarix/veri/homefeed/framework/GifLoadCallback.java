/*
 * Receives a loaded GIF for one notification row and shows it in that row's GIF view.
 */
package com.evlarix.veri.homefeed.framework;

import com.evlarix.veri.misc.Callback;

import pl.droidsonroids.gif.GifDrawable;

class GifLoadCallback extends Callback {

    final NotificationsFragment.NotificationAdapter adapter;
    final NotificationsFragment.ViewHolder holder;

    GifLoadCallback(NotificationsFragment.NotificationAdapter adapter, NotificationsFragment.ViewHolder holder) {
        this.adapter = adapter;
        this.holder = holder;
    }

    /**
     * args[0] must be the GifDrawable and args[1] a Boolean; only when the Boolean is false is the
     * whole list redrawn through notifyDataSetChanged.
     */
    @Override public void onResult(Object... args) {
        final GifDrawable gifDrawable = (GifDrawable) args[0];
        holder.gifView.setImageDrawable(gifDrawable);
        final boolean gifEnded = (Boolean)args[1];
        if (!gifEnded) {
            adapter.notifyDataSetChanged();
        }
    }
}
