/*
 * Wraps a value to be used once; the first getContentIfNotHandled returns it and later calls
 * return null.
 */
package com.evlarix.veri.viewmodel;

public class Event<T> {

    private T content;
    private boolean handled;

    public Event(T content) {
        this.content = content;
    }

    public T getContentIfNotHandled() {
        if (handled) {
            return null;
        }

        handled = true;
        return content;
    }


}
