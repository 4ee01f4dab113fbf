package com.atlassian.confluence.plugins.createcontent;

/** Stand-in for Confluence's create-content TemplateRendererHelper, which the host hands to blueprint context providers. */
public interface TemplateRendererHelper {
}
