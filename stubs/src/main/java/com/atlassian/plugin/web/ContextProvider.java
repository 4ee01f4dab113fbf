package com.atlassian.plugin.web;

import java.util.Map;

/** Stand-in for the Atlassian plug-in framework's ContextProvider: fills a template's context. */
public interface ContextProvider {

	/**
	 * The library interface also declares init(params), which is absent here.
	 */
	Map<String, Object> getContextMap(Map<String, Object> context);
}
