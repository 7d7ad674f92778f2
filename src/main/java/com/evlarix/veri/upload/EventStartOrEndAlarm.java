package com.evlarix.veri.upload;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.evlarix.veri.AppUtils;
import com.evlarix.veri.VeriApplication;
import com.evlarix.veri.VeriLog;
import com.evlarix.veri.account.AppSettings;
import com.evlarix.veri.api.Callback;
import com.evlarix.veri.misc.EventListCallback;
import com.evlarix.veri.model.Event;
import com.evlarix.veri.repository.event.EventsRepository;

import java.util.Date;
import java.util.List;

/**
 * Alarm that runs at event start or end times. Each run rechecks sharing, reports ended events and
 * arms the next alarm.
 */
public class EventStartOrEndAlarm extends BroadcastReceiver {

    /**
     * One request code with FLAG_UPDATE_CURRENT means one PendingIntent, so arming a new time
     * replaces the previous alarm.
     */
    public static int requestCode = 99;
    final String tag = "EventStartOrEndAlarm";

    /**
     * Runs only when no photos are pending. An event is reported once it has ended, has accepted 1
     * and is not in the stored completed list. Its id is stored only after the server call
     * succeeds, so a failed call is tried again on a later alarm.
     */
    private void markUploadedEvents(Context context, List<Event> events) {

        PhotoUploadDatabase photoDb = PhotoUploadDatabase.getInstance(context);

        if(photoDb.countPendingPhotos() == 0) {
            // Check if there are any events that just ended and we don't know about
            AppSettings settings = ((VeriApplication) context.getApplicationContext()).getComponents().getUserRepo();
            final List<Long> completed = settings.getCompletedEvents();
            VeriLog.logInfo(tag, "checking for completed events uploaded");

            for(Event e : events) {
                if(!completed.contains(e.id) && AppUtils.hasEnded(e) && (e.accepted == 1)) {
                    // report ended events that are not yet marked as completed
                    final long eventId = e.id;
                    ((VeriApplication) context.getApplicationContext()).getComponents().getDataRepo().reportEventUploaded(eventId, new Callback<Void>() {
                        @Override
                        public void onSuccess(Void response, Object... args) {
                            VeriLog.logInfo(tag, "successfully informed server of upload completed for event: "+eventId);
                            completed.add(eventId);
                            settings.setCompletedEvents(completed);
                        }

                        @Override
                        public void onError(String error) {
                        }
                    });
                }
            }
        }
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {

        VeriLog.logInfo(tag, "onReceive");

        AutoSharingService.startIfNeeded(context);

        VeriApplication app = ((VeriApplication) context.getApplicationContext());
        EventsRepository.getInstance().queryEvents(new EventListCallback() {
            @Override
            public void onEventsLoaded(List<Event> events) {

                markUploadedEvents(context, events);

                // A non-positive time sets no alarm, so the chain of alarms stops here.
                long nextTime = AppUtils.getNextEventTime(events);

                if(nextTime > 0) {

                    VeriLog.logInfo(tag, "installing next alarm at " + new Date(nextTime));

                    Intent alarmIntent = new Intent(context, EventStartOrEndAlarm.class);

                    PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                    // Since Android 4.4, set() is inexact and may deliver the alarm later than
                    // nextTime.
                    alarmManager.set(AlarmManager.RTC_WAKEUP, nextTime, pendingIntent);
                }
            }
        });
    }
}
