/*
 * Argument to checkDoNotSell; with no annotation, Gson writes the private field under its own
 * name, "token".
 */
package com.evlarix.veri.api.model;

public class TokenHolder {
	private String token;

	public void setToken(String token) {
		this.token = token;
	}
}
