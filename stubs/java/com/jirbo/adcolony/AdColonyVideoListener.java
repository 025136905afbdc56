// Plain stand-in for the AdColony SDK's com.jirbo.adcolony.AdColonyVideoListener.
package com.jirbo.adcolony;

public interface AdColonyVideoListener {
	void onAdColonyVideoStarted();

	void onAdColonyVideoFinished();
}
