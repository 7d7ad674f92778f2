/*
 * Mutable holder for one country's code, display name, numeric dial code and unavailable flag; the
 * fields stay null, 0 and false until their setters run.
 */
package com.evlarix.veri.countrypicker;

/**
 * Country Entity object
 */
public class Country {
    private String code;
    private String name;
    private int dialCode;
    /**
     * CountryLoader sets this for codes in its invalid list, and the list adapter then greys the
     * flag and shows a not-available label.
     */
    private boolean unavailable;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDialCode(int code) {
        dialCode = code;
    }

    public int getDialCode() {
        return dialCode;
    }

    public boolean isUnavailable() {
        return unavailable;
    }

    public void setUnavailable(boolean unavailable) {
        this.unavailable = unavailable;
    }
}
