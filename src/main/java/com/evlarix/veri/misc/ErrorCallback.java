/*
 * Hook that receives the exception from a failed operation.
 */
package com.evlarix.veri.misc;

public abstract class ErrorCallback {
    public abstract void onError(Exception ex);
}
