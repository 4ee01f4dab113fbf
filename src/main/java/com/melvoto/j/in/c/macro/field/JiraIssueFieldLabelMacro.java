/*
 * Turns the macro into an inline element whose text is the fieldName parameter, HTML-escaped, and
 * flags the conversion context that a field macro is attached to the page.
 */
package com.melvoto.j.in.c.macro.field;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;

import java.util.Map;

/**
 * Creates a exchange-data-container for the label belonging to a jira-field, will show the field-name of a jira-field.
 * For the field-value itself, look into JiraIssueFieldMacro.java.
 */
public class JiraIssueFieldLabelMacro implements Macro {

	@Override
	public String execute(Map<String, String> parameters, String body, ConversionContext context
			) throws MacroExecutionException {
		// The value-field macro sets this same key and value, so either macro alone is enough to
		// mark the context.
		context.setProperty( "jinc.fieldmacro.attached", "yey" );
		// String.valueOf turns a missing fieldName into the text "null", so escapeHtml never
		// receives null.
		StringBuilder outputBuilder = new StringBuilder()
			.append("<j-in-c-issue-fieldlabel>")
			.append(escapeHtml(String.valueOf(parameters.get("fieldName"))))
			.append("</j-in-c-issue-fieldlabel>");
		return outputBuilder.toString();
	}

	/**
	 * Replaces the five HTML-special characters with entities, one character at a time, so "a<b"
	 * becomes "a&lt;b".
	 */
	private static String escapeHtml(String text) {
		StringBuilder sb = new StringBuilder(text.length());
		for (char c : text.toCharArray()) {
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	@Override
	public BodyType getBodyType() {
		return BodyType.NONE;
	}

	@Override
	public OutputType getOutputType() {
		return OutputType.INLINE;
	}
}
