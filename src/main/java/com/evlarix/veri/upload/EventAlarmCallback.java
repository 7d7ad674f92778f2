/*
 * Handles the server's reply to an upload-completed report made from the alarm path.
 */
package com.evlarix.veri.upload;

import com.evlarix.veri.AppLogger;
import com.evlarix.veri.account.AccountApi;
import com.evlarix.veri.api.Callback;

import java.util.List;

class EventAlarmCallback extends Callback<Void> {
    final EventStartOrEndAlarm alarm;
    final long eventId;
    final List uploadedEvents;
    final AccountApi store;

    EventAlarmCallback(EventStartOrEndAlarm eventStartOrEndAlarm, long eventId2, List list, AccountApi userRepository) {
        this.alarm = eventStartOrEndAlarm;
        this.eventId = eventId2;
        this.uploadedEvents = list;
        this.store = userRepository;
    }

    @Override
    public void onSuccess(Void voidR, Object... objArr) {
        AppLogger.logInfo(this.alarm.tag, "successfully informed server of upload completed for event: " + this.eventId);
        // The id is appended to the list the caller passed in, and the whole list is saved as
        // completed events. On error nothing is added, so the event stays unrecorded.
        this.uploadedEvents.add(Long.valueOf(this.eventId));
        this.store.setCompletedEvents(this.uploadedEvents);
    }

    @Override
    public void onError(String str) {
    }
}
