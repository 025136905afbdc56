// Plain stand-in for the AdColony SDK's com.jirbo.adcolony.AdColonyV4VCListener.
package com.jirbo.adcolony;

public interface AdColonyV4VCListener {
	void onV4VCResult(boolean success, String name, int amount);
}
