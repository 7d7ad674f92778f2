/*
 * Handles the result of the ban request sent by GuestListViewModel.banGuest. A failure shows a
 * fixed error message. A success reloads the guest list and tracks a "Ban Guest" analytics event
 * that carries the banned guest's id.
 */
package com.evlarix.veri.contacts2;

import com.evlarix.veri.analytics.Analytics2;
import com.evlarix.veri.analytics.TrackedEvent;
import com.evlarix.veri.api.Callback;
import com.evlarix.veri.model.Participant;
import com.evlarix.veri.viewmodel.Event;

class BanGuestCallback extends Callback<Void> {
  final GuestListViewModel viewModel;
  final Participant guest;

  /**
   * The guest is kept only so that its id can go on the analytics event after a success.
   */
  BanGuestCallback(GuestListViewModel viewModel, Participant guest) {
    this.viewModel = viewModel;
    this.guest = guest;
  }

  @Override
  public void onError(String errorMessage) {
    viewModel.getMessages().b(new Event<>("Oops! Something went wrong. Please try again later."));
  }

  @Override
  public void onSuccess(Void response, Object... tag) {
    viewModel.loadGuests();
    TrackedEvent.Builder trackedEvent = new TrackedEvent.Builder();
    trackedEvent.setEventName("Ban Guest");
    trackedEvent.putProperty("bannedGuestID", guest.id);
    Analytics2.track(trackedEvent.build());
  }
}
