package com.atlassian.applinks.api;

/** Stand-in for the Atlassian application-links API (CredentialsRequiredException). */
public class CredentialsRequiredException extends Exception {

	private static final long serialVersionUID = 1L;

	public CredentialsRequiredException(String message) {
		super(message);
	}
}
