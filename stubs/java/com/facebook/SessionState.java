// Plain stand-in for the Facebook SDK's com.facebook.SessionState.
package com.facebook;

public enum SessionState {
	CREATED_TOKEN_LOADED, OPENING, OPENED, CLOSED_LOGIN_FAILED, CLOSED;
}
