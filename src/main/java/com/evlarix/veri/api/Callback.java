/*
 * Receives an asynchronous result: onSuccess gets the typed value plus optional extra args,
 * onError a message string.
 */
package com.evlarix.veri.api;

public abstract class Callback<T> {
  public abstract void onSuccess(T result, Object... args);
  public abstract void onError(String error);
}
