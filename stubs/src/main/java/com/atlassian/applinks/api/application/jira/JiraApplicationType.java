package com.atlassian.applinks.api.application.jira;

/** Stand-in for the Atlassian application-links API (JiraApplicationType): the type of a link to Jira. */
public interface JiraApplicationType {
}
