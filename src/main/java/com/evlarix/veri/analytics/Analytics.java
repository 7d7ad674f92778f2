/*
 * Routes analytics calls through one static AnalyticsClient stored by setClient. Each method
 * checks for that client first, so before setClient, or after it is given null, every call is
 * silently dropped.
 */
package com.evlarix.veri.analytics;

import com.evlarix.veri.model.Event;

import java.util.Map;

public class Analytics
{
    /**
     * Static, so a later setClient replaces the client for every caller at once.
     */
    private static AnalyticsClient client;

    public static void setClient(AnalyticsClient client)
    {
        Analytics.client = client;
    }

    public static void setUserId(long userID)
    {
        if (client != null)
        {
            client.identify(userID);
        }
    }

    public static void setTraits(Map<String, Object> traitsMap)
    {
        if (client != null)
        {
            client.identifyTraits(traitsMap);
        }
    }

    public static void track(AnalyticsEvent analyticEvent)
    {
        if (client != null)
        {
            client.track(analyticEvent);
        }
    }

    /**
     * Event-derived properties are merged after the caller's, so on a shared key the event value
     * wins. The passed AnalyticsEvent itself is modified.
     */
    public static void trackWithInfo(AnalyticsEvent trackedEvent, Event evt)
    {
        if (client != null)
        {
            // Without a client the event's properties are left untouched.
            trackedEvent.properties.putAll(client.buildEventProperties(evt));
            client.track(trackedEvent);
        }
    }

    public static void flush()
    {
        if (client != null)
        {
            client.flush();
        }
    }

}
