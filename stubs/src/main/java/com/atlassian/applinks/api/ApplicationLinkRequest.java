package com.atlassian.applinks.api;

import com.atlassian.sal.api.net.ResponseException;

/** Stand-in for the Atlassian application-links API (ApplicationLinkRequest): one request to a linked application. */
public interface ApplicationLinkRequest {

	void addHeader(String name, String value);

	void setRequestBody(String body);

	<R> R execute(ApplicationLinkResponseHandler<R> responseHandler) throws ResponseException;
}
