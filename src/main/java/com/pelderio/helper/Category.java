/*
 * An immutable id and name pair; toString returns the name, so array adapters and spinners show
 * it.
 */
package com.pelderio.helper;

/** A post category as listed by the server. */
public class Category {
	private final int id;
	private final String name;

	public Category(int id, String name) {
		this.id = id;
		this.name = name;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return name;
	}
}
