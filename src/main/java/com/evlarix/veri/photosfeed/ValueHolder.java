/*
 * Plain holder that pairs an int code with a payload object of any type.
 */
package com.evlarix.veri.photosfeed;

public class ValueHolder {

    public int code;
    public Object payload;

}
