package com.atlassian.confluence.renderer;

/** Stand-in for Confluence's PageContext: the space and title of the page being rendered. */
public class PageContext {

	private final String spaceKey;
	private final String pageTitle;

	public PageContext(String spaceKey, String pageTitle) {
		this.spaceKey = spaceKey;
		this.pageTitle = pageTitle;
	}

	public String getSpaceKey() {
		return spaceKey;
	}

	public String getPageTitle() {
		return pageTitle;
	}
}
