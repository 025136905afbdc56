// Plain stand-in for the Facebook SDK's com.facebook.FacebookRequestError: wraps the exception that failed a request.
package com.facebook;

public class FacebookRequestError {
	private final Exception exception;

	public FacebookRequestError(Exception exception) {
		this.exception = exception;
	}

	public Exception getException() {
		return exception;
	}

	public String getErrorMessage() {
		return exception.getLocalizedMessage();
	}
}
