/*
 * Holds one tracked event, a name plus a property map, assembled through a chaining Builder.
 */
package com.evlarix.veri.analytics;

import java.util.HashMap;
import java.util.Map;

public class AnalyticsEvent
{
    public String eventName;
    public String action;
    public String actionSource;
    /**
     * Action and action source are stored here under the keys "action" and "actionSource" as well
     * as in their fields, so a later addProperty with either key changes only the map entry.
     */
    public Map<String,Object> properties = new HashMap<>();


    @Override
    public String toString()
    {
        return "Event Tracked: "+eventName+", action: "+action+", actionSource: "+actionSource;
    }

    public static class Builder
    {
        AnalyticsEvent event = new AnalyticsEvent();

        public Builder setAction(String action)
        {
            event.properties.put("action",action);
            event.action = action;
            return this;
        }

        public Builder addProperty(String key, Object value)
        {
            event.properties.put(key,value);
            return this;
        }

        public AnalyticsEvent build()
        {
            // Returns the builder's single instance, so building twice yields the same event.
            return event;
        }

        public Builder setActionSource(String actionSource)
        {
            event.properties.put("actionSource", actionSource);
            event.actionSource = actionSource;
            return this;
        }
        public Builder setEventName(String string)
        {
            // The name stays out of the property map.
            event.eventName = string;
            return this;
        }
    }
}
