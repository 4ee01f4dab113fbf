package com.melvoto.j.in.c.macro.create.service;

import com.google.gson.JsonObject;

/**
 * Interface to describe the methods to handle jira-information
 * such as: projectlist, fieldlist, jira-issuetypelist
 */
public interface JiraInfoService {
	/**
	 * Returns the transformed create-fields json; every String method below returns a json text
	 * taken from or built on a Jira answer.
	 */
	JsonObject getCreateMetadata(String projectKey, String issueTypeId) throws JiraCallException;

	String projectList() throws JiraCallException;
	String fieldList() throws JiraCallException;
	String issueTypeList(String projectKey) throws JiraCallException;
	String userPicker(String fieldName, String query) throws JiraCallException;
	String groupPicker(String query) throws JiraCallException;
}
