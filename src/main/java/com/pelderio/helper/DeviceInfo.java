/*
 * Builds a device label from the manufacturer and the model, joined by one space.
 */
package com.pelderio.helper;

import android.os.Build;

public class DeviceInfo {

	public static String getDeviceName() {
		return Build.MANUFACTURER + " " + Build.MODEL;
	}
}
