/*
 * Exercises the create-form JiraIssueMacro against one JiraStandIn shared by the whole class. The
 * tests cover three things: turning a body of field and label tags into a full form, falling back
 * to a warning or to the plain body when the Jira lookup fails, and the wording of licence errors.
 * The field and label macros build the body here as a page would, so their output tags feed
 * straight into the form macro. Every macro gets a PluginLicenseManager with no overridden methods
 * and a lambda for the product licence.
 */
package com.melvoto.j.in.c.macro.create;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melvoto.j.in.c.macro.create.service.JiraInfoServiceImpl;
import com.melvoto.j.in.c.macro.field.JiraIssueFieldLabelMacro;
import com.melvoto.j.in.c.macro.field.JiraIssueFieldMacro;
import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.extras.api.Product;
import com.atlassian.extras.api.ProductLicense;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.LicenseError;
import com.atlassian.upm.api.license.entity.LicenseType;
import com.atlassian.upm.api.license.entity.PluginLicense;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.HttpApplicationLinkService;
import standin.JiraStandIn;

public class JiraIssueMacroTest {

	/**
	 * These are the field ids whose tags the form must expand; each must reappear as a name
	 * attribute, and several are checked for their control type.
	 */
	private static final String[] FIELDS = {"summary", "description", "assignee", "customfield_10010", "duedate", "customfield_10020",
			"customfield_10030", "customfield_10040", "components", "priority", "customfield_10050"};
	/**
	 * This JiraStandIn is started in startJira and stopped only in stopJira, so a single test must
	 * not stop it.
	 */
	private static JiraStandIn jira;
	private static JiraInfoServiceImpl jiraInfoService;

	@BeforeClass
	public static void startJira() throws Exception {
		jira = new JiraStandIn(0);
		jiraInfoService = new JiraInfoServiceImpl(new HttpApplicationLinkService(jira.getBaseUrl()));
	}

	@AfterClass
	public static void stopJira() {
		jira.stop();
	}

	/**
	 * The lambda implements LicenseService.retrieve; it ignores the product asked for and returns
	 * the given licence every time.
	 */
	private static JiraIssueMacro macro(Optional<ProductLicense> productLicense) {
		return new JiraIssueMacro(jiraInfoService, new PluginLicenseManager() {
		}, product -> productLicense);
	}

	/**
	 * The issue type id is fixed at 10001, and only the project key changes, choosing between
	 * DEMO, which Jira knows, and NOPE, which it does not.
	 */
	private static Map<String, String> parameters(String projectKey) {
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("projectKey", projectKey);
		parameters.put("issueTypeId", "10001");
		return parameters;
	}

	@Test
	public void rendersAFormFieldAndLabelForEachFieldTag() throws Exception {
		ConversionContext context = new ConversionContext(new PageContext("DEMO", "Page"));
		StringBuilder body = new StringBuilder();
		for (String field : FIELDS) {
			Map<String, String> parameters = Collections.singletonMap("fieldName", field);
			body.append("<tr><th>").append(new JiraIssueFieldLabelMacro().execute(parameters, null, context))
					.append("</th><td>").append(new JiraIssueFieldMacro().execute(parameters, null, context)).append("</td></tr>");
		}
		// With Optional.empty() no Confluence licence comes back, yet the form still renders.
		String form = macro(Optional.empty()).execute(parameters("DEMO"), body.toString(), context);
		assertTrue(form.startsWith("<form class=\"jinc-issue-create\" id=\"jinc-issue-create-"));
		// The fields JSON sits in a script element right after the opening form tag, and it starts
		// with summary.
		assertTrue(form.contains("data-project-key=\"DEMO\" data-issue-type-id=\"10001\">\n<script type=\"application/json\" class=\"jinc-issue-json\">{\"summary\":"));
		for (String field : FIELDS) {
			assertTrue(field, form.contains(" name=\"" + field + "\""));
		}
		assertTrue(form.contains("<label class=\"jinc-issue-field-label\">Summary<span class=\"icon-required\">*</span></label>"));
		assertTrue(form.contains("<label class=\"jinc-issue-field-label\">Due Date</label>\n</th><td><input type=\"date\" name=\"duedate\""));
		assertTrue(form.contains("<textarea name=\"customfield_10020\" data-field-type=\"longstring\"></textarea>"));
		assertTrue(form.contains("<input type=\"text\" class=\"jinc-picker\" data-picker=\"group\" name=\"customfield_10010\""));
		assertTrue(form.contains("<select multiple name=\"components\" data-field-type=\"multiselect\">\n<option value=\"10300\">Core</option>"));
		assertTrue(form.contains("<select name=\"priority\" data-field-type=\"select\" required>\n<option value=\"2\">High</option>"));
		// After the form macro runs, no raw field tag is left in the output, and the marker
		// property that the field macros set is gone from the context.
		assertFalse(form.contains("j-in-c-issue-field") || context.hasProperty("jinc.fieldmacro.attached"));
	}

	@Test
	public void warnsWithALogIdWhenJiraFailsAndPassesTheBodyWithoutFieldMacros() throws Exception {
		ConversionContext context = new ConversionContext(new PageContext("DEMO", "Page"));
		// The marker is set by hand here, without running the field macros.
		context.setProperty("jinc.fieldmacro.attached", "yey");
		String body = "<j-in-c-issue-field>summary</j-in-c-issue-field>";
		String warning = macro(Optional.empty()).execute(parameters("NOPE"), body, context);
		// The log id pattern accepts 36 hex digits and dashes, which is the length of a UUID in
		// its usual text form.
		assertTrue(warning, warning.matches("(?s)<div class=\"confluence-information-macro confluence-information-macro-warning\">\n"
				+ "<p class=\"title\">Jira is not available</p>\n<p>The issue form could not be loaded from Jira. "
				+ "Tell your administrator the log id [0-9a-f-]{36}.</p>\n</div>\n"));
		// The second call, on DEMO with the same context, returns the body as given plus a
		// newline, with its field tag untouched.
		assertEquals(body + "\n", macro(Optional.empty()).execute(parameters("DEMO"), body, context));
	}

	private static PluginLicense license(LicenseError error) {
		return new PluginLicense() {
			public Optional<LicenseError> getError() {
				return Optional.of(error);
			}

			public String getPluginName() {
				return "j.in.c";
			}

			public LicenseType getLicenseType() {
				return LicenseType.COMMERCIAL;
			}

			public Optional<Integer> getMaximumNumberOfUsers() {
				return Optional.of(10);
			}
		};
	}

	@Test
	public void licenceMessagesNameTheLicencesThatDoNotMatch() {
		JiraIssueMacro macro = macro(Optional.of(new ProductLicense() {
			public Product getProduct() {
				return Product.CONFLUENCE;
			}

			public com.atlassian.extras.api.LicenseType getLicenseType() {
				return com.atlassian.extras.api.LicenseType.ACADEMIC;
			}

			public int getMaximumNumberOfUsers() {
				return 50;
			}
		}));
		assertEquals("There is no valid licence for this add-on.", macro.getLicenseNoAvailable());
		assertEquals("The licence of j.in.c has expired.", macro.getLicenseErrorMessage(license(LicenseError.EXPIRED)));
		// Each message takes the plug-in name, type and user count from the PluginLicense, and the
		// Confluence type and count (ACADEMIC, 50) from the licence the lambda returns.
		assertEquals("The licence of j.in.c is of type COMMERCIAL, but your Confluence licence is of type ACADEMIC. "
				+ "Get a licence of j.in.c that matches it.", macro.getLicenseErrorMessage(license(LicenseError.TYPE_MISMATCH)));
		assertEquals("The licence of j.in.c is for 10 users, but your Confluence licence is for 50 users. "
				+ "Get a licence of j.in.c for 50 users.", macro.getLicenseErrorMessage(license(LicenseError.USER_MISMATCH)));
		assertEquals("The licence of j.in.c does not cover this version. Renew the licence of j.in.c to use this version.",
				macro.getLicenseErrorMessage(license(LicenseError.VERSION_MISMATCH)));
		// EDITION_MISMATCH gets no message and yields an empty string.
		assertEquals("", macro.getLicenseErrorMessage(license(LicenseError.EDITION_MISMATCH)));
	}
}
