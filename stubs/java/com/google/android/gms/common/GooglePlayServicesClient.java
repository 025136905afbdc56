// Plain stand-in for Google Play services' com.google.android.gms.common.GooglePlayServicesClient.
package com.google.android.gms.common;

/**
 * Connection contract a Play services client implements.
 */
public interface GooglePlayServicesClient {

	interface ConnectionCallbacks {
		void onConnected();

		void onDisconnected();
	}

	interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	void connect();

	void disconnect();

	boolean isConnected();
}
