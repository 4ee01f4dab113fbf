package com.atlassian.confluence.macro;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;

import java.util.Map;

/** Stand-in for Confluence's macro API (com.atlassian.confluence.macro.Macro): the members the plug-in uses. */
public interface Macro {

	/**
	 * Confluence also has PLAIN_TEXT.
	 */
	enum BodyType { NONE, RICH_TEXT }

	enum OutputType { INLINE, BLOCK }

	String execute(Map<String, String> parameters, String body, ConversionContext context) throws MacroExecutionException;

	BodyType getBodyType();

	OutputType getOutputType();
}
