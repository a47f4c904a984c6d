package com.pelderio.helper;

import android.content.Context;

/** The image loader under the name some adapters use. */
public class PreferenceHelper extends ImageLoader {

	public PreferenceHelper(Context context) {
		super(context);
	}
}
