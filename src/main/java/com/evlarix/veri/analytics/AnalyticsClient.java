/*
 * Defines how analytics are sent: identify the user by ID or by traits, track events, build the
 * properties that describe an event, and flush pending data.
 */
package com.evlarix.veri.analytics;

import com.evlarix.veri.model.Event;

import java.util.Map;

public interface AnalyticsClient {

    void identify(long userID);

    void identifyTraits(Map<String, Object> traitsMap);

    void track(AnalyticsEvent trackedEvent);

    Map<String, Object> buildEventProperties(Event event);

    void flush();
}
