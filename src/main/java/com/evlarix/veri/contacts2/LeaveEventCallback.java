/*
 * Reports the outcome of leaving an event: a success emits LEAVE_EVENT on navigationEvents and
 * ignores the returned event, and a failure shows a fixed error message.
 */
package com.evlarix.veri.contacts2;

import com.evlarix.veri.api.Callback;
import com.evlarix.veri.model.Event;

class LeaveEventCallback extends Callback<Event> {
  final GuestListViewModel viewModel;

  LeaveEventCallback(GuestListViewModel viewModel) {
    this.viewModel = viewModel;
  }

  @Override
  public void onSuccess(Event response, Object... tag) {
    viewModel.navigationEvents.b(new com.evlarix.veri.viewmodel.Event<>(GuestListViewModel.NavigationEvent.LEAVE_EVENT));
  }

  @Override
  public void onError(String errorMessage) {
    viewModel.getMessages().b(new com.evlarix.veri.viewmodel.Event<>("Oops! Something went wrong. Please try again later."));
  }
}
