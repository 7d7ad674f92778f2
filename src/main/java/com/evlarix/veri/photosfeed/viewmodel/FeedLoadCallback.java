/*
 * Receives the invites-and-guests reply and passes it to the view model's SelectionTracker,
 * together with the signed-in account's id and the view model's own selected items.
 */
package com.evlarix.veri.photosfeed.viewmodel;

import com.evlarix.veri.ServiceLocator;
import com.evlarix.veri.api.Callback;
import com.evlarix.veri.api.response.InvitesAndGuests;

class FeedLoadCallback extends Callback<InvitesAndGuests> {
    final PhotosFeedViewModel viewModel;
    final ServiceLocator session;

    FeedLoadCallback(PhotosFeedViewModel viewModel, ServiceLocator session) {
        this.viewModel = viewModel;
        this.session = session;
    }

    @Override
    public void onSuccess(InvitesAndGuests data, Object... args) {
        // The account id becomes the participant moved to the front of the list, and the view
        // model's selected map is merged into the tracker's selection.
        viewModel.selectionTracker.onItemsLoaded(data, this.session.getUserRepo().getAccount().id, viewModel.selectedItems);
    }

    @Override
    public void onError(String message) {
    }
}
