package com.melvoto.j.in.c.macro.create.rest;

import com.atlassian.applinks.api.ApplicationLinkResponseHandler;
import com.atlassian.sal.api.net.Response;
import com.atlassian.sal.api.net.ResponseException;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This handler can be used to create an issue in Jira and retrieve its JSon response as a JsonObject.
 *
 */
public class ApplicationLinkResponseHandlerCreateIssue implements ApplicationLinkResponseHandler<JsonObject> {
	
	private static final Logger logger = LoggerFactory.getLogger(JiraIssueResource.class);


	@Override
	public JsonObject credentialsRequired(Response response)
			throws ResponseException {
		throw new ResponseException("no auth error");
	}



	/**
	 * anything else then 200, 201 and 400 is handled as exception
	 */
	@Override
	public JsonObject handle(Response response) throws ResponseException {
		// 400 is let through because Jira's validation failures arrive as a JSON body with an
		// "errors" object, which create() turns into a user-visible list. Any other code throws.
		if(response.getStatusCode() != 200 && response.getStatusCode() != 201 && response.getStatusCode() != 400) {
			logger.warn("Wrong status code from jira got : " + response.getStatusCode());
			if(logger.isDebugEnabled()) {
				logger.debug("Wrong status code from jira - response: " + response.getResponseBodyAsString());
			}
			throw new ResponseException("Wrong status code from jira got : " + response.getStatusCode());
		}
		// The body must be a JSON object. A malformed or non-object body throws a runtime
		// exception here.
		return new JsonParser().parse(response.getResponseBodyAsString()).getAsJsonObject();
	}


}
