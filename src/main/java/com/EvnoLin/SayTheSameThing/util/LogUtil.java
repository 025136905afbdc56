package com.EvnoLin.SayTheSameThing.util;

import android.util.Log;

import com.EvnoLin.SayTheSameThing.AppSettings;

/**
 * Tagged logger over android.util.Log. An instance logs under its own tag and can be switched off;
 * the static methods log under the app tag.
 */
public class LogUtil {

	private final String mTag;
	private final boolean mEnabled;

	public LogUtil(String tag) {
		this(tag, true);
	}

	public LogUtil(String tag, boolean enabled) {
		mTag = tag;
		mEnabled = enabled;
	}

	public void d(String msg) {
		if (mEnabled) Log.d(mTag, msg);
	}

	public void e(String msg) {
		if (mEnabled) Log.e(mTag, msg);
	}

	public void e(String msg, Throwable tr) {
		if (mEnabled) Log.e(mTag, msg, tr);
	}

	public static void log(String msg) {
		Log.d(AppSettings.TAG, msg);
	}

	public static void logE(String msg) {
		Log.e(AppSettings.TAG, msg);
	}

	public static void logW(String msg) {
		Log.w(AppSettings.TAG, msg);
	}
}
