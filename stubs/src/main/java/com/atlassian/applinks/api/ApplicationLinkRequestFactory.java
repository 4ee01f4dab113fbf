package com.atlassian.applinks.api;

import com.atlassian.sal.api.net.Request;

/** Stand-in for the Atlassian application-links API (ApplicationLinkRequestFactory): requests to a linked application. */
public interface ApplicationLinkRequestFactory {

	ApplicationLinkRequest createRequest(Request.MethodType methodType, String url) throws CredentialsRequiredException;
}
