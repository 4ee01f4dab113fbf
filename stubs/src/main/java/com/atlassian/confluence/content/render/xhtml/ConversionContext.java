package com.atlassian.confluence.content.render.xhtml;

import com.atlassian.confluence.renderer.PageContext;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for Confluence's ConversionContext: the page being rendered and the properties that macros share while it renders. */
public class ConversionContext {

	private final PageContext pageContext;
	private final Map<String, Object> properties = new HashMap<String, Object>();

	public ConversionContext(PageContext pageContext) {
		this.pageContext = pageContext;
	}

	public PageContext getPageContext() {
		return pageContext;
	}

	public void setProperty(String name, Object value) {
		properties.put(name, value);
	}

	public Object getProperty(String name) {
		return properties.get(name);
	}

	public boolean hasProperty(String name) {
		return properties.containsKey(name);
	}

	public Object removeProperty(String name) {
		return properties.remove(name);
	}
}
