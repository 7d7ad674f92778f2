/*
 * Untyped result hook; receivers cast values from the varargs array.
 */
package com.evlarix.veri.misc;

public abstract class Callback {

    public abstract void onResult(Object... results);
}
