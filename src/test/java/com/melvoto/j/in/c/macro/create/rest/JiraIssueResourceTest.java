/*
 * Calls JiraIssueResource directly, without going through HTTP, against one JiraStandIn started
 * for the whole class. The tests cover creating issues, reading create metadata, listing projects,
 * fields and issue types, and the user and group pickers. Each call returns a JAX-RS Response
 * whose entity is a JSON string, so the answers are compared as text or parsed with Gson. The last
 * test builds resources with no Jira link, and with a Jira that has been stopped, to check the
 * error answers.
 */
package com.melvoto.j.in.c.macro.create.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melvoto.j.in.c.macro.create.service.JiraInfoServiceImpl;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import javax.ws.rs.core.Response;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.HttpApplicationLinkService;
import standin.JiraStandIn;

public class JiraIssueResourceTest {

	private static JiraStandIn jira;
	private static JiraIssueResource resource;

	@BeforeClass
	public static void startJira() throws Exception {
		jira = new JiraStandIn(0);
		resource = resource(new HttpApplicationLinkService(jira.getBaseUrl()));
	}

	@AfterClass
	public static void stopJira() {
		jira.stop();
	}

	/**
	 * The resource and its JiraInfoServiceImpl share the one link service that is passed in.
	 */
	static JiraIssueResource resource(HttpApplicationLinkService links) {
		return new JiraIssueResource(links, new JiraInfoServiceImpl(links));
	}

	/**
	 * Expected bodies are written with single quotes, which are turned into double quotes here, so
	 * an expected body cannot itself contain a single quote.
	 */
	private static void assertAnswer(int status, String body, Response response) {
		assertEquals(body.replace('\'', '"'), response.getEntity());
		assertEquals(status, response.getStatus());
	}

	@Test
	public void createsTheIssueInJira() {
		// Each form field carries a value and a schema type; a multiselect value is an array of
		// option ids.
		Response response = resource.create(("{'projectKey':'DEMO','issueTypeId':'10001','fields':{"
				+ "'summary':{'value':'Printer jams','schema':{'type':'string'}},"
				+ "'priority':{'value':'2','schema':{'type':'select'}},"
				+ "'customfield_10040':{'value':['10200','10201'],'schema':{'type':'multiselect'}},"
				+ "'assignee':{'value':'bob','schema':{'type':'user'}}}}").replace('\'', '"'));
		assertEquals(200, response.getStatus());
		JsonObject result = JsonParser.parseString((String) response.getEntity()).getAsJsonObject().getAsJsonObject("result");
		assertTrue(result.get("key").getAsString().startsWith("DEMO-"));
		assertEquals(jira.getBaseUrl() + "/browse/" + result.get("key").getAsString(), result.get("issueUrl").getAsString());
	}

	@Test
	public void createRefusedByJiraListsItsErrors() {
		// No summary is sent, so Jira refuses the issue, and its error comes back HTML-escaped
		// inside a list item under errorDetails.
		Response response = resource.create("{\"projectKey\":\"DEMO\",\"issueTypeId\":\"10001\",\"fields\":{\"priority\":{\"value\":\"2\",\"schema\":{\"type\":\"select\"}}}}");
		assertEquals(500, response.getStatus());
		assertEquals("<ul><li>&quot;Summary is required.&quot;</li></ul>",
				JsonParser.parseString((String) response.getEntity()).getAsJsonObject().get("errorDetails").getAsString());
		// An empty object yields a 500 with the read error, not with an error from Jira.
		assertAnswer(500, "{'error':'The request could not be read as a Jira issue.'}", resource.create("{}"));
	}

	@Test
	public void givesCreateMetadataOrSaysThatThereIsNone() {
		Response response = resource.getCreateMetadata("DEMO", "10001");
		assertEquals(200, response.getStatus());
		JsonObject fields = JsonParser.parseString((String) response.getEntity()).getAsJsonObject();
		assertEquals("Summary", fields.getAsJsonObject("summary").get("name").getAsString());
		// The project field is left out of the metadata, and customfield_10050 carries a
		// warnMessage.
		assertTrue(!fields.has("project") && fields.getAsJsonObject("customfield_10050").has("warnMessage"));
		assertAnswer(500, "{'error':'You may not create issues in project NOPE, or it has no such issue type.'}",
				resource.getCreateMetadata("NOPE", "10001"));
		// query characters in the key stay part of the key and ask for no other project
		assertAnswer(500, "{'error':'You may not create issues in project NOPE&projectKeys=DEMO, or it has no such issue type.'}",
				resource.getCreateMetadata("NOPE&projectKeys=DEMO", "10001"));
	}

	@Test
	public void listsProjectsFieldsAndIssueTypes() {
		assertAnswer(200, "[{'id':'10000','text':'Demo project'}]", resource.projectList());
		String fields = (String) resource.fieldList().getEntity();
		assertTrue(fields.contains("{\"id\":\"summary\",\"text\":\"Summary (summary)\"}"));
		assertTrue(!fields.contains("\"issuetype\"") && !fields.contains("\"labels\"") && !fields.contains("\"status\""));
		assertAnswer(200, "[{'id':'10001','text':'Task'}]", resource.projectTypeList("DEMO"));
		// A project key containing ?x= gets a 500 saying Jira is not available, not the issue
		// types of DEMO.
		assertAnswer(500, "{'error':'Jira is not available right now.'}", resource.projectTypeList("DEMO?x="));
	}

	@Test
	public void picksUsersAndGroups() {
		// When no query is given, or the name matches exactly, the pickers answer ignore:true with
		// a message instead of results; the query ANN, in different case, returns a total of two.
		assertAnswer(200, "{'ignore':true,'message':'Type a user name to search for.'}", resource.userPicker("assignee"));
		assertAnswer(200, "{'ignore':true,'message':'The name matches exactly.'}", resource.userPicker("assignee", "bob"));
		assertEquals(2, JsonParser.parseString((String) resource.userPicker("assignee", "ANN").getEntity())
				.getAsJsonObject().get("total").getAsInt());
		assertAnswer(200, "{'ignore':true,'message':'Type a group name to search for.'}", resource.groupPicker("team"));
		assertAnswer(200, "{'ignore':true,'message':'The name matches exactly.'}", resource.groupPicker("team", "support"));
		assertEquals(2, JsonParser.parseString((String) resource.groupPicker("team", "jira").getEntity())
				.getAsJsonObject().get("total").getAsInt());
	}

	@Test
	public void failsWithoutJiraLinkOrWhenJiraIsDown() throws Exception {
		// A link service built without a URL has no Jira link, and both create and projectList
		// report this with the same error.
		JiraIssueResource unlinked = resource(new HttpApplicationLinkService());
		assertAnswer(500, "{'error':'No application link to Jira is configured.'}", unlinked.create("{}"));
		assertAnswer(500, "{'error':'No application link to Jira is configured.'}", unlinked.projectList());
		// Stopping this JiraStandIn at once leaves its base URL without a running Jira, which the
		// resource reports as Jira not being available.
		JiraStandIn stopped = new JiraStandIn(0);
		stopped.stop();
		JiraIssueResource down = resource(new HttpApplicationLinkService(stopped.getBaseUrl()));
		assertAnswer(500, "{'error':'Jira is not available right now.'}", down.create("{\"projectKey\":\"DEMO\",\"issueTypeId\":\"1\",\"fields\":{}}"));
		assertAnswer(500, "{'error':'Jira is not available right now.'}", down.groupPicker("team", "x"));
	}
}
