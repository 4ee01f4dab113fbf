/*
 * Renders a blueprint page for project DEMO and issue type 10002 through ConfluenceStandIn, then
 * checks the whole HTML: first the form tag with its data attributes, then the table with the
 * Summary row and the button bar.
 */
package com.melvoto.j.in.c.blueprint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import standin.ConfluenceStandIn;
import standin.HttpApplicationLinkService;
import standin.JiraStandIn;

public class PluginDescriptorTest {

	@Test
	public void blueprintPageOfTheLoadedPluginRendersTheCreateForm() throws Exception {
		JiraStandIn jira = new JiraStandIn(0);
		try {
			ConfluenceStandIn confluence = new ConfluenceStandIn(new HttpApplicationLinkService(jira.getBaseUrl()));
			String page = confluence.renderPage(confluence.blueprintPage("DEMO", "10002"), "Blueprint");
			assertTrue(page, page.matches("(?s)<form class=\"jinc-issue-create\" [^>]* data-project-key=\"DEMO\" data-issue-type-id=\"10002\">.*"));
			// The offset 9 is the length of the closing script tag, so the compared text starts
			// right after the embedded JSON script.
			assertEquals("\n\n<table><tbody><tr><th><label class=\"jinc-issue-field-label\">Summary<span class=\"icon-required\">*</span></label>\n"
					+ "</th><td><input type=\"text\" name=\"summary\" data-field-type=\"string\" required>\n</td></tr><tr><th></th><td>"
					+ "<div class=\"buttons-container\"><button type=\"submit\" class=\"aui-button aui-button-primary\">Create issue</button></div>"
					+ "</td></tr></tbody></table>\n\n</form>\n\n", page.substring(page.indexOf("</script>") + 9));
		} finally {
			jira.stop();
		}
	}
}
