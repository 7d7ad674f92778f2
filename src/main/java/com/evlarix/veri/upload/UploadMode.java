/*
 * Auto or manual upload mode, each with a string value.
 */
package com.evlarix.veri.upload;

public enum UploadMode {
    AUTO("auto"),
    MANUAL("manual");

    private String value;

    UploadMode(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

}
