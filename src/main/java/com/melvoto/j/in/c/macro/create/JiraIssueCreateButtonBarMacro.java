/*
 * Renders one HTML button bar holding a primary submit button, labelled from the message bundle
 * key JiraIssueCreateButtonBarMacro.button.create; it ignores the parameters, body and context, so
 * every call gives the same markup.
 */
package com.melvoto.j.in.c.macro.create;

import com.melvoto.j.in.c.macro.RestMessages;
import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;

import java.util.Map;

/**
 * Gives the button bar of the create-issue form, with the button that submits it.
 */
public class JiraIssueCreateButtonBarMacro implements Macro {

	@Override
	public String execute(Map<String, String> parameters, String body, ConversionContext context
			) throws MacroExecutionException {
		StringBuilder outputBuilder = new StringBuilder()
			.append("<div class=\"buttons-container\"><button type=\"submit\" class=\"aui-button aui-button-primary\">")
			.append(RestMessages.getString("JiraIssueCreateButtonBarMacro.button.create"))
			.append("</button></div>");
		return outputBuilder.toString();
	}

	@Override
	public BodyType getBodyType() {
		// NONE matches execute, which never reads its body argument.
		return BodyType.NONE;
	}

	@Override
	public OutputType getOutputType() {
		return OutputType.INLINE;
	}
}
