/*
 * Pairs an availability flag with the message shown to the user for an event code.
 */
package com.evlarix.veri.createevent.datetime;

public class CodeAvailability {
    public String message;
    public boolean available;

    public CodeAvailability(boolean state, String message) {
        this.message = message;
        this.available = state;
    }

}
