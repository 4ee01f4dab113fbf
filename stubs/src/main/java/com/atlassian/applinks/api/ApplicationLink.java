package com.atlassian.applinks.api;

import java.net.URI;

/** Stand-in for the Atlassian application-links API (ApplicationLink): one linked application. */
public interface ApplicationLink {

	URI getDisplayUrl();

	ApplicationLinkRequestFactory createAuthenticatedRequestFactory();
}
