/*
 * An immutable holder of one label string; MainActivity fills its posts spinner with these.
 */
package com.pelderio.helper;

/** One entry of a spinner: the text it shows. */
public class LabelItem {
	private final String label;

	public LabelItem(String label) {
		this.label = label;
	}

	public String getLabel() {
		return label;
	}
}
