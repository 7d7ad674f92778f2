package com.evlarix.veri.misc;

/**
 * Callback that receives an untyped argument list.
 */
public abstract class ArgsCallback {
    /**
     * Receivers must check the count and types of args themselves.
     */
    public abstract void onEvent(Object... args);
}
