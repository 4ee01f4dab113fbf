package com.atlassian.applinks.api;

import com.atlassian.sal.api.net.Response;
import com.atlassian.sal.api.net.ResponseException;

/** Stand-in for the Atlassian application-links API (ApplicationLinkResponseHandler): turns a linked application's response into a result. */
public interface ApplicationLinkResponseHandler<R> {

	R credentialsRequired(Response response) throws ResponseException;

	R handle(Response response) throws ResponseException;
}
