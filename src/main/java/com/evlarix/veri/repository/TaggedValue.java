/*
 * Holds an int code together with a typed value and a message; the fields are set only by the
 * constructors and read through getters.
 */
package com.evlarix.veri.repository;

public class TaggedValue<T> {
    private String message;
    private T value;
    private int code;

    /**
     * The no-argument form sets code to 3 and leaves both value and message null.
     */
    public TaggedValue(){
        this.code = 3;
        this.value = null;
        this.message = null;
    }

    public TaggedValue(int code, T value, String message){
        this.code = code;
        this.value = value;
        this.message = message;
    }

    public String getMessage() {
        return this.message;
    }

    public T getValue() {
        return this.value;
    }

    public int getCode(){
        return this.code;
    }
}
