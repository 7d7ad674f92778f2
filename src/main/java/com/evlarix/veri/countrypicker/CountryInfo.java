/*
 * Plain mutable record of one country: its code, display name, integer dial code and an invalid
 * flag that the adapter shows as a grayed-out, unavailable entry; fields are filled through
 * setters after construction.
 */
package com.evlarix.veri.countrypicker;

public class CountryInfo {
	private String code;
	private String name;
	private boolean invalid;
	private int dialCode;

	public String getCode() {
		return code;
	}

	public void setDialCode(int dialCode) {
		this.dialCode = dialCode;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public void setInvalid(boolean invalid) {
		this.invalid = invalid;
	}

	public int getDialCode() {
		return dialCode;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public boolean isInvalid() {
		return invalid;
	}
}
