package com.evlarix.veri.misc;

/**
 * The name HomeActivity gives the varargs Callback.
 */
public abstract class ActionCallback extends Callback {
}
