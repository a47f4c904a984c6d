/*
 * Changes the text written into the field when a suggestion is picked.
 */
package com.pelderio.helper;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

import java.util.Map;

/** Follower field: a picked row shows as the follower's username instead of the row map. */
public class CustomAutoCompleteTextView extends AutoCompleteTextView {

	public CustomAutoCompleteTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected CharSequence convertSelectionToString(Object selectedItem) {
		if (selectedItem instanceof Map) {
			// A row that is a map gives its "username" value, or null if that key is absent. Any
			// other item falls back to the default conversion.
			return (String) ((Map<?, ?>) selectedItem).get("username");
		}
		return super.convertSelectionToString(selectedItem);
	}
}
