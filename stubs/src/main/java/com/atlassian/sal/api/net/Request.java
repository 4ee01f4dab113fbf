package com.atlassian.sal.api.net;

/** Stand-in for Atlassian SAL's Request: the HTTP methods. */
public interface Request {

	/**
	 * Only GET and POST here; SAL also has PUT, DELETE, HEAD and others.
	 */
	enum MethodType { GET, POST }
}
