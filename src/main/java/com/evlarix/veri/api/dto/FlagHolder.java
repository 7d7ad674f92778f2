/*
 * Holds one boolean, read only through getValue; it starts false.
 */
package com.evlarix.veri.api.dto;

public class FlagHolder {

    private boolean value;

    public boolean getValue() {
        return value;
    }
}
