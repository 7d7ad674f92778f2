/*
 * Sends analytics to Segment through its Analytics singleton for the stored Context, and builds
 * the property map that describes an event. track copies an AnalyticsEvent's properties into
 * Segment Properties, then sends them under the event's name. identify and identifyTraits attach a
 * user ID or a trait map, and flush pushes queued calls.
 */
package com.evlarix.veri.analytics;

import android.content.Context;

import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;
import com.segment.analytics.Traits;
import com.evlarix.veri.VeriLog;
import com.evlarix.veri.AppUtils;
import com.evlarix.veri.model.Event;
import com.evlarix.veri.upload.PhotoUploadDatabase;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class SegmentAnalyticsClient implements  AnalyticsClient
{
    final String tag = "SegmentAnalyticsClient";

    public SegmentAnalyticsClient(Context context)
    {
        this.context = context;
    }

    Context context;

    @Override
    public void identify(long userID)
    {
        Analytics.with(context).identify(String.valueOf(userID));
    }

    @Override
    public void track(AnalyticsEvent event)
    {
        // Entries are copied one by one so that the map's keys and values become Segment
        // properties; an empty map sends the event with no properties.
        Properties props = new Properties();
        for (String key : event.properties.keySet())
        {
            props.putValue(key, event.properties.get(key));
        }

        VeriLog.logInfo(tag, event.toString());

        Analytics.with(context).track(event.eventName, props);
    }

    @Override
    public Map<String, Object> buildEventProperties(Event event)
    {
        Map<String,Object> properties = new HashMap<>();

        properties.put("userType",event.isManager()? "admin":"guest");

        // Live is tested before ended, so an event that counts as both is reported as live; an
        // event that is neither is upcoming.
        String eventStatusString = AppUtils.isLive(event)? "live":
                AppUtils.hasEnded(event)? "past":
                        "upcoming";

        properties.put("eventStatus",eventStatusString);

        String shareStatus = PhotoUploadDatabase.getInstance(context).hasActiveShareSession(event.id)?
                "automatic":"manual";
        properties.put("shareStatus", shareStatus);

        properties.put("eventAssetCount", event.assetCount);

        properties.put("userAssetCount",
                PhotoUploadDatabase.getInstance(context).countCompletedEvents(event.id));

        long dayDifference = AppUtils.daysUntilEvent(event);

        properties.put("daysUntilEvent",dayDifference);

        // startTime is multiplied by 1000 because Date takes milliseconds, so it is treated as
        // seconds.
        Date date = new Date(event.startTime * 1000);
        properties.put("eventStartDate", date);

        // Integer division drops partial hours, and then one is added: 9000 seconds gives
        // 9000/3600 = 2, plus 1 = 3, and exactly 7200 seconds also gives 3.
        long eventLength = (event.endTime - event.startTime)/3600 + 1;

        properties.put("eventLengthHours",eventLength);

        properties.put("eventType",event.type);

        properties.put("eventUserCount",event.guestCount);

        properties.put("eventID",event.id);

        return properties;
    }

    @Override
    public void flush()
    {
        Analytics.with(context).flush();
    }

    @Override
    public void identifyTraits(Map<String, Object> traitsMap)
    {
        Traits trait_props = new Traits();

        trait_props.putAll(traitsMap);

        Analytics.with(context).identify(trait_props);

    }
}
