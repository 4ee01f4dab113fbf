/*
 * Checks that the label macro and the field macro each turn fieldName into an HTML-escaped custom
 * tag and set the jinc.fieldmacro.attached property on the context.
 */
package com.melvoto.j.in.c.macro.field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.renderer.PageContext;

import java.util.Collections;

import org.junit.Test;

public class FieldMacrosTest {

	@Test
	public void labelMacroWritesEscapedLabelTagAndMarksTheContext() throws Exception {
		ConversionContext context = new ConversionContext(new PageContext("DEMO", "Page"));
		// All five characters < > & " ' are escaped, with the single quote as the numeric entity
		// &#39;.
		String tag = new JiraIssueFieldLabelMacro().execute(Collections.singletonMap("fieldName", "a<b>&\"'"), null, context);
		assertEquals("<j-in-c-issue-fieldlabel>a&lt;b&gt;&amp;&quot;&#39;</j-in-c-issue-fieldlabel>", tag);
		assertTrue(context.hasProperty("jinc.fieldmacro.attached"));
	}

	@Test
	public void fieldMacroWritesEscapedFieldTagAndMarksTheContext() throws Exception {
		ConversionContext context = new ConversionContext(new PageContext("DEMO", "Page"));
		// The field macro escapes too, as the trailing < shows.
		String tag = new JiraIssueFieldMacro().execute(Collections.singletonMap("fieldName", "summary<"), null, context);
		assertEquals("<j-in-c-issue-field>summary&lt;</j-in-c-issue-field>", tag);
		assertTrue(context.hasProperty("jinc.fieldmacro.attached"));
	}
}
