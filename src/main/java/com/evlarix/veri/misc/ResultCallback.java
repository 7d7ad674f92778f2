package com.evlarix.veri.misc;

/**
 * The name PhotosFeedActivity gives the varargs Callback; its instances also go where a
 * ResultListener is asked for.
 */
public abstract class ResultCallback extends ResultListener {
}
