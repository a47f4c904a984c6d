/*
 * Building one with an activity recolours that activity's action bar. Nothing is kept, and an
 * activity without an action bar is left unchanged.
 */
package com.pelderio.helper;

import android.app.ActionBar;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;

/** Gives a screen the app's orange action bar. */
public class ActivityHelper {

	public ActivityHelper(Activity activity) {
		ActionBar actionBar = activity.getActionBar();
		if (actionBar != null) {
			actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#EE5521")));
		}
	}
}
