// Plain stand-in for the Flurry SDK's com.flurry.android.FlurryAdType.
package com.flurry.android;

public enum FlurryAdType {
	WEB_BANNER, WEB_TAKEOVER, VIDEO_TAKEOVER
}
