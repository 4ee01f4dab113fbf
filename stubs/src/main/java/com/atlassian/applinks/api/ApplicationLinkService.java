package com.atlassian.applinks.api;

/** Stand-in for the Atlassian application-links API (ApplicationLinkService): the links to other applications, by type. */
public interface ApplicationLinkService {

	Iterable<ApplicationLink> getApplicationLinks(Class<?> type);
}
