// Plain stand-in for the AdMob SDK's com.google.ads.Ad.
package com.google.ads;

public interface Ad {
}
