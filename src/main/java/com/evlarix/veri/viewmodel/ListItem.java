/*
 * Choice entry for an event type. It copies the type's title and position at construction, and
 * toString returns the title.
 */
package com.evlarix.veri.viewmodel;

import com.evlarix.veri.model.EventType;

public class ListItem {

    private String key;
    private int position;
    private String title;


    public ListItem(EventType type, String key) {
        this.key = key;
        this.title = type.title;
        this.position = type.position;
    }

    public String getKey() {
        return key;
    }

    @Override
    public String toString() {
        return title;
    }
}
