/*
 * Callback for requests whose success only needs a refreshed list: updateGuestStatus uses it, a
 * success calls loadGuests, and a failure shows a fixed error message.
 */
package com.evlarix.veri.contacts2;

import com.evlarix.veri.api.Callback;
import com.evlarix.veri.viewmodel.Event;

class ReloadCallback extends Callback<Void> {
  final GuestListViewModel viewModel;

  ReloadCallback(GuestListViewModel viewModel) {
    this.viewModel = viewModel;
  }

  @Override
  public void onError(String errorMessage) {
    viewModel.getMessages().b(new Event<>("Oops! Something went wrong. Please try again later."));
  }

  @Override
  public void onSuccess(Void response, Object... tag) {
    viewModel.loadGuests();
  }
}
