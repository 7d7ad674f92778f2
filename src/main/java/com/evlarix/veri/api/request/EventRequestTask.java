package com.evlarix.veri.api.request;

import com.evlarix.veri.api.ApiService;
import com.evlarix.veri.misc.ArgsCallback;

/*
  Async request to update the event object on the server regardless of whether
  the cover has been successfully uploaded or not.
 */
class EventRequestTask extends ArgsCallback {
  final EditEventRequest.Builder builder;
  final ApiService api;
  final ArgsCallback successListener, errorListener;
  EventRequestTask(EditEventRequest.Builder builder, ApiService api,
    ArgsCallback successListener, ArgsCallback errorListener) {
    this.builder = builder;
    this.api = api;
    this.successListener = successListener;
    this.errorListener = errorListener;
  }

  /**
   * Runs once the photo step ends, whatever its outcome. It sends builder.request as it stands at
   * that moment, so setter changes made up to then are included.
   */
  @Override
  public void onEvent(Object... args) {
    api.editEvent(builder.request, new EventResultCallback(this));
  }
}
