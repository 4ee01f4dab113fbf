package com.atlassian.confluence.plugins.createcontent.api.contextproviders;

import java.util.Map;

/** Stand-in for Confluence's BlueprintContext: the blueprint's context map, read and written by a context provider. */
public class BlueprintContext {

	private final Map<String, Object> map;

	public BlueprintContext(Map<String, Object> map) {
		this.map = map;
	}

	public Object get(String key) {
		return map.get(key);
	}

	public void put(String key, Object value) {
		map.put(key, value);
	}
}
