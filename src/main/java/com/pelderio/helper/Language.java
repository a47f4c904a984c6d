/*
 * A mutable name and code pair; both stay null until set is called, and set replaces both
 * together.
 */
package com.pelderio.helper;

/** A language the app's content can be shown in. */
public class Language {
	private String name, code;

	public void set(String name, String code) {
		this.name = name;
		this.code = code;
	}

	public String getName() {
		return name;
	}

	public String getCode() {
		return code;
	}
}
