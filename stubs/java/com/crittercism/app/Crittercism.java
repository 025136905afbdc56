// Plain stand-in for the Crittercism SDK's com.crittercism.app.Crittercism (reports nothing).
package com.crittercism.app;

import android.content.Context;

public class Crittercism {

	public static void init(Context context, String appId) {
	}
}
