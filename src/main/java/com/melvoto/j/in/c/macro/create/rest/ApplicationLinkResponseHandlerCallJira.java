package com.melvoto.j.in.c.macro.create.rest;

import com.atlassian.applinks.api.ApplicationLinkResponseHandler;
import com.atlassian.sal.api.net.Response;
import com.atlassian.sal.api.net.ResponseException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This handler can be used to call Jira and retrieve its JSon response as a String.
 *
 */
public class ApplicationLinkResponseHandlerCallJira implements ApplicationLinkResponseHandler<String> {
	
	private static final Logger logger = LoggerFactory.getLogger(JiraIssueResource.class);


	@Override
	public String credentialsRequired(Response response)
			throws ResponseException {
		// Any credentials challenge becomes an exception, so callers never get a body when Jira
		// asks for authentication.
		throw new ResponseException("no auth error");
	}



	/**
	 * anything else then 200 is handled as exception
	 */
	@Override
	public String handle(Response response) throws ResponseException {
		// Only 200 counts as success. Every other code, other 2xx codes included, is logged and
		// thrown.
		if(response.getStatusCode() != 200) {
			logger.warn("Wrong status code from jira got : " + response.getStatusCode());
			if(logger.isDebugEnabled()) {
				logger.debug("Wrong status code from jira - response: " + response.getResponseBodyAsString());
			}
			throw new ResponseException("Wrong status code from jira got : " + response.getStatusCode());
		}
		return response.getResponseBodyAsString();
	}

}
