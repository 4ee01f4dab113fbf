/*
 * Checks that BlueprintContextProvider turns a project key and issue type into a content string of
 * table rows, one label-and-field row for each field Jira reports, followed by a row holding the
 * button-bar macro. It also checks that content is left unset when input is missing and empty when
 * the project is unknown.
 */
package com.melvoto.j.in.c.blueprint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.melvoto.j.in.c.macro.create.service.JiraInfoServiceImpl;
import com.atlassian.confluence.plugins.createcontent.TemplateRendererHelper;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import standin.HttpApplicationLinkService;
import standin.JiraStandIn;

public class BlueprintContextProviderTest {

	/**
	 * The provider receives the keys in lowercase, projectkey and issuetype, because these tests
	 * put them in its context map that way.
	 */
	private static Map<String, Object> context(String projectKey, String issueType) {
		Map<String, Object> context = new HashMap<String, Object>();
		context.put("projectkey", projectKey);
		context.put("issuetype", issueType);
		return context;
	}

	private static String row(String field) {
		return "<tr><th><ac:structured-macro ac:name=\"jinc-issue-field-label\" ac:schema-version=\"1\"><ac:parameter ac:name=\"fieldName\">" + field
				+ "</ac:parameter></ac:structured-macro></th><td><ac:structured-macro ac:name=\"jinc-issue-field\" ac:schema-version=\"1\">"
				+ "<ac:parameter ac:name=\"fieldName\">" + field + "</ac:parameter></ac:structured-macro></td></tr>";
	}

	@Test
	public void writesALabelAndFieldRowPerFieldThenTheButtonBar() throws Exception {
		JiraStandIn jira = new JiraStandIn(0);
		try {
			// An empty anonymous TemplateRendererHelper is enough, since that interface declares
			// no methods.
			BlueprintContextProvider provider = new BlueprintContextProvider(new TemplateRendererHelper() {
			}, new JiraInfoServiceImpl(new HttpApplicationLinkService(jira.getBaseUrl())));
			assertEquals(row("summary") + "<tr><th></th><td><ac:structured-macro ac:name=\"jinc-issue-create-buttonbar\" ac:schema-version=\"1\" /></td></tr>",
					provider.getContextMap(context("DEMO", "10002")).get("content"));
			// A null project key or a null issue type leaves content unset, while the unknown
			// project NOPE sets it to an empty string.
			assertFalse(provider.getContextMap(context(null, "10001")).containsKey("content"));
			assertFalse(provider.getContextMap(context("DEMO", null)).containsKey("content"));
			assertEquals("", provider.getContextMap(context("NOPE", "10001")).get("content"));
		} finally {
			jira.stop();
		}
	}
}
