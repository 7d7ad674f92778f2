/*
 * Holds session flags for active and visible, both true at start, plus a Long-keyed map of seen
 * flags; getSeenEvents returns that map itself, so callers change it in place.
 */
package com.evlarix.veri.model;

import java.util.HashMap;
import java.util.Map;

public class SessionState {
    private boolean active = true;
    private boolean visible = true;
    private Map<Long, Boolean> seenEvents = new HashMap<>();

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean getActive() {return active;}

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean getVisible() {return visible;}

    public Map<Long, Boolean> getSeenEvents() {
        return seenEvents;
    }
}
