package com.EvnoLin.SayTheSameThing.util;

import android.os.Build;

/**
 * Small helpers for the image loader.
 */
public class Utils {
	/**
	 * Reusing a pooled HTTP connection was broken before Froyo, so keep-alive is turned off there.
	 */
	public static void disableConnectionReuseIfNecessary() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
			System.setProperty("http.keepAlive", "false");
		}
	}
}
