package com.evlarix.veri.misc;

/**
 * The name EditEventRequest and EditEventViewModel give the varargs Callback.
 */
public abstract class ResultListener extends Callback {
}
