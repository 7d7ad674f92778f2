/*
 * Pairs a message with a success flag; checkEventCode creates one with false for codes that are
 * too short.
 */
package com.evlarix.veri.createevent.viewmodel;

public class StatusMessage {
    public String message;
    public boolean success;

    public StatusMessage(boolean success, String message){
        this.message = message;
        this.success = success;
    }
}
