package com.evlarix.veri.api.request;

import com.evlarix.veri.api.Callback;
import com.evlarix.veri.model.Event;

/*
  Forwards the result of the edit event call to the task's listeners.
 */
class EventResultCallback extends Callback<Event> {
  final EventRequestTask task;
  EventResultCallback(EventRequestTask task) { this.task = task; }

  /**
   * Extra args are ignored; only the event reaches the listener.
   */
  @Override
  public void onSuccess(Event event, Object... args) {
    if (task.successListener != null) {
      task.successListener.onEvent(event);
    }
  }

  @Override
  public void onError(String msg) {
    // Either listener may be null; when one is missing, the result is dropped.
    if (task.errorListener != null) {
      task.errorListener.onEvent(msg);
    }
  }
}
