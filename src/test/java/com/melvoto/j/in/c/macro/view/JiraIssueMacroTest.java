/*
 * Creates an issue through JiraIssueResource on a JiraStandIn, then runs the view JiraIssueMacro
 * over a body of field and label tags. It checks that each tag is replaced by the issue's value,
 * and it checks the warnings given for an unknown key and for a missing Jira link.
 */
package com.melvoto.j.in.c.macro.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.melvoto.j.in.c.macro.create.rest.JiraIssueResource;
import com.melvoto.j.in.c.macro.create.service.JiraInfoServiceImpl;
import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.renderer.PageContext;
import com.google.gson.JsonParser;

import java.util.Collections;

import org.junit.Test;

import standin.HttpApplicationLinkService;
import standin.JiraStandIn;

public class JiraIssueMacroTest {

	@Test
	public void showsTheIssueFieldsInPlaceOfTheFieldTags() throws Exception {
		JiraStandIn jira = new JiraStandIn(0);
		try {
			HttpApplicationLinkService links = new HttpApplicationLinkService(jira.getBaseUrl());
			// The summary and description contain & and <, which come back as &amp; and &lt;.
			String created = (String) new JiraIssueResource(links, new JiraInfoServiceImpl(links)).create(("{'projectKey':'DEMO','issueTypeId':'10001','fields':{"
					+ "'summary':{'value':'Tea & cake'},'description':{'value':'Bring <cups>'},"
					+ "'priority':{'value':'3','schema':{'type':'select'}},'assignee':{'value':'anna','schema':{'type':'user'}}}}").replace('\'', '"')).getEntity();
			String key = JsonParser.parseString(created).getAsJsonObject().getAsJsonObject("result").get("key").getAsString();
			ConversionContext context = new ConversionContext(new PageContext("DEMO", "Page"));
			String body = "<p><j-in-c-issue-fieldlabel>summary</j-in-c-issue-fieldlabel>: <j-in-c-issue-field>summary</j-in-c-issue-field></p>"
					+ "<j-in-c-issue-field>key</j-in-c-issue-field> <j-in-c-issue-field>description</j-in-c-issue-field>"
					+ " <j-in-c-issue-field>assignee</j-in-c-issue-field> <j-in-c-issue-field>priority</j-in-c-issue-field>";
			JiraIssueMacro macro = new JiraIssueMacro(links);
			// The label tag gives the field name Summary, and key gives a link to /browse/ plus
			// the key. The description is wrapped in a paragraph, the assignee is shown by display
			// name, and priority 3 by its name Medium.
			assertEquals("<p>Summary: Tea &amp; cake</p><a href='" + jira.getBaseUrl() + "/browse/" + key + "'>" + key + "</a>"
					+ " <p>Bring &lt;cups&gt;</p> Anna Berg Medium", macro.execute(Collections.singletonMap("issueKey", key), body, context));
			// No issue key property is left on the context after rendering.
			assertFalse(context.hasProperty("melvoto.j.in.c.jira.issueKey"));
			// For an unknown key the not-found warning is in German, with the key appended after a
			// colon.
			assertEquals("<div class=\"confluence-information-macro confluence-information-macro-warning\">"
					+ "Der Vorgang konnte nicht gefunden werden : DEMO-999</div>", macro.execute(Collections.singletonMap("issueKey", "DEMO-999"), body, context));
			// query characters in the key stay part of the key and reach no other issue or query
			assertEquals("<div class=\"confluence-information-macro confluence-information-macro-warning\">"
					+ "Der Vorgang konnte nicht gefunden werden : " + key + "?x=</div>", macro.execute(Collections.singletonMap("issueKey", key + "?x="), body, context));
			// When there is no Jira link, the macro returns a warning instead of throwing.
			assertEquals("<div class=\"confluence-information-macro confluence-information-macro-warning\">No Application Link found</div>",
					new JiraIssueMacro(new HttpApplicationLinkService()).execute(Collections.singletonMap("issueKey", key), body, context));
		} finally {
			jira.stop();
		}
	}
}
