package com.atlassian.sal.api.net;

/** Stand-in for Atlassian SAL's ResponseException: a request that failed or was answered wrongly. */
public class ResponseException extends Exception {

	private static final long serialVersionUID = 1L;

	public ResponseException(String message) {
		super(message);
	}

	public ResponseException(String message, Throwable cause) {
		super(message, cause);
	}
}
