/*
 * Checks both conversions of JsonTransformatorHelper: form JSON into the fields Jira needs to
 * create an issue, and Jira create metadata into the field JSON the form uses. Results are
 * compared with Gson object equality, which ignores the order of keys.
 */
package com.melvoto.j.in.c.macro.create.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;

public class JsonTransformatorHelperTest {

	/**
	 * Lets the test JSON use single quotes; any single quote inside a value would be turned into a
	 * double quote as well.
	 */
	private static JsonObject json(String text) {
		return JsonParser.parseString(text.replace('\'', '"')).getAsJsonObject();
	}

	@Test
	public void formJsonBecomesJiraCreateJson() {
		JsonObject fields = JsonTransformatorHelper.transformJsonToJiraCreateJson(("{'issueTypeId':'3','projectKey':'DEMO','fields':{"
				+ "'summary':{'value':'Hi','schema':{'type':'string'}},"
				+ "'duedate':{'value':'','schema':{'type':'date'}},"
				+ "'startdate':{'value':'2026-12-01','schema':{'type':'date'}},"
				+ "'assignee':{'value':'anna','schema':{'type':'user'}},"
				+ "'team':{'value':'devs','schema':{'type':'group'}},"
				+ "'colour':{'value':'10100','schema':{'type':'select'}},"
				+ "'sizes':{'value':['1','2'],'schema':{'type':'multiselect'}},"
				+ "'plain':{'value':7}}}").replace('\'', '"')).getAsJsonObject("fields");
		// The mapping, step by step: issueTypeId 3 becomes issuetype {id:3} and projectKey DEMO
		// becomes project {key:DEMO}. An empty date becomes null, user and group values become
		// {name}, select becomes {id}, multiselect becomes a list of {id}, and a field with no
		// schema keeps its raw value 7.
		assertEquals(json("{'issuetype':{'id':'3'},'project':{'key':'DEMO'},'summary':'Hi','duedate':null,'startdate':'2026-12-01',"
				+ "'assignee':{'name':'anna'},'team':{'name':'devs'},'colour':{'id':'10100'},'sizes':[{'id':'1'},{'id':'2'}],'plain':7}"), fields);
		// A projectKey such as 10000 is sent as project {id} instead of {key}.
		assertEquals(json("{'id':'10000'}"), JsonTransformatorHelper.transformJsonToJiraCreateJson(
				"{\"issueTypeId\":\"3\",\"projectKey\":\"10000\",\"fields\":{}}").getAsJsonObject("fields").get("project"));
	}

	@Test
	public void jiraMetadataBecomesFieldsJson() {
		String textarea = "com.atlassian.jira.plugin.system.customfieldtypes:textarea";
		String select = "com.atlassian.jira.plugin.system.customfieldtypes:select";
		String multiselect = "com.atlassian.jira.plugin.system.customfieldtypes:multiselect";
		JsonObject fields = JsonTransformatorHelper.transformJiraMetaToFieldsJson(json("{"
				+ "'project':{'schema':{'type':'project'}},'issuetype':{'schema':{'type':'issuetype'}},"
				+ "'summary':{'schema':{'type':'string'}},"
				+ "'assignee':{'schema':{'type':'user'}},"
				+ "'duedate':{'schema':{'type':'date'}},"
				+ "'notes':{'schema':{'type':'string','custom':'" + textarea + "'}},"
				+ "'colour':{'schema':{'type':'option','custom':'" + select + "'}},"
				+ "'sizes':{'schema':{'type':'array','items':'option','custom':'" + multiselect + "'}},"
				+ "'components':{'schema':{'type':'array','items':'component'},'allowedValues':[{'id':'1','name':'Core'}]},"
				+ "'priority':{'schema':{'type':'priority'},'allowedValues':[{'id':'2','name':'High'}]},"
				+ "'description':{'schema':{'type':'string','system':'description'}},"
				+ "'points':{'schema':{'type':'number'}}}"));
		assertFalse(fields.has("project") || fields.has("issuetype"));
		assertEquals(json("{'schema':{'type':'string'},'value':''}"), fields.get("summary"));
		// User fields gain schema.fieldId set to their own id; text fields start with the value ''
		// and date fields with null.
		assertEquals(json("{'schema':{'type':'user','fieldId':'assignee'},'value':''}"), fields.get("assignee"));
		assertTrue(fields.getAsJsonObject("duedate").get("value").isJsonNull());
		assertEquals("longstring", type(fields, "notes"));
		assertEquals("select", type(fields, "colour"));
		// Custom textarea becomes longstring and custom select becomes select. Arrays of options
		// or components become multiselect with an empty list as their value, and each allowed
		// value gains a value copied from its name.
		assertEquals(json("{'schema':{'type':'multiselect','items':'option','custom':'" + multiselect + "'},'value':[]}"), fields.get("sizes"));
		assertEquals(json("{'schema':{'type':'multiselect','items':'component'},'allowedValues':[{'id':'1','name':'Core','value':'Core'}],'value':[]}"),
				fields.get("components"));
		assertEquals(json("{'schema':{'type':'select'},'allowedValues':[{'id':'2','name':'High','value':'High'}],'value':''}"), fields.get("priority"));
		// The system description field is shown as longstring as well.
		assertEquals("longstring", type(fields, "description"));
		// An unsupported type such as number gets a warnMessage, and summary does not.
		assertEquals("This field type is not supported and can not be filled in here.",
				fields.getAsJsonObject("points").get("warnMessage").getAsString());
		assertFalse(fields.getAsJsonObject("summary").has("warnMessage"));
	}

	private static String type(JsonObject fields, String name) {
		return fields.getAsJsonObject(name).getAsJsonObject("schema").get("type").getAsString();
	}
}
