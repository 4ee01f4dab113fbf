package com.atlassian.sal.api.net;

/** Stand-in for Atlassian SAL's Response: status code and body of an HTTP response. */
public interface Response {

	int getStatusCode();

	String getResponseBodyAsString();
}
