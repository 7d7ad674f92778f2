/*
 * Handles a loaded event list on the alarm path. It first reports completed events through
 * EventStartOrEndAlarm. It then asks Utils for the next alarm time in the list and, when there is
 * one, arms a single wake-up broadcast back to EventStartOrEndAlarm at that moment.
 */
package com.evlarix.veri.upload;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.evlarix.veri.AppLogger;
import com.evlarix.veri.Utils;
import com.evlarix.veri.misc.ListCallback;
import com.evlarix.veri.model.Event;

import java.util.Date;
import java.util.List;

class AlarmScheduleCallback extends ListCallback {

    final EventStartOrEndAlarm alarm;
    final Context context;

    AlarmScheduleCallback(EventStartOrEndAlarm eventStartOrEndAlarm, Context context) {
        this.alarm = eventStartOrEndAlarm;
        this.context = context;
    }

    @Override
    public void onResult(List<Event> list) {
        this.alarm.reportCompletedEvents(this.context, list);
        long nextAlarmTime = Utils.getNextAlarmTime(list);
        // A time of zero or less means no alarm is installed, so the chain of alarms stops here.
        if (nextAlarmTime > 0) {
            AppLogger.logInfo(this.alarm.TAG, "installing next alarm at " + new Date(nextAlarmTime));
            Intent intent = new Intent(this.context, EventStartOrEndAlarm.class);
            // The intent and REQUEST_CODE are the same on every call, so the PendingIntent matches
            // any earlier one and AlarmManager.set replaces that alarm instead of adding a second.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(
                    this.context,
                    EventStartOrEndAlarm.REQUEST_CODE,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager alarmManager = (AlarmManager) this.context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.set(AlarmManager.RTC_WAKEUP, nextAlarmTime, pendingIntent);
        }
    }
}
