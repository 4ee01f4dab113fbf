/*
 * Converts between the JSON the browser form uses and the JSON Jira's REST API expects, in two
 * static methods that keep no state. transformJiraMetaToFieldsJson takes Jira's create-metadata
 * fields, drops project and issuetype, and gives each field a value slot. It then maps schema
 * types onto a small set (string, longstring, user, group, date, select, multiselect) and flags
 * any other field with a warning. transformJsonToJiraCreateJson goes the other way: it reads
 * issueTypeId, projectKey and a fields map of {schema, value} entries. It wraps each value in the
 * shape Jira's create call needs for that schema type.
 */
package com.melvoto.j.in.c.macro.create.rest;

import com.melvoto.j.in.c.macro.RestMessages;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JsonTransformatorHelper {
	
	private static final Logger logger = LoggerFactory.getLogger(JiraIssueResource.class);
	
	/**
	 * Expects an object with issueTypeId, projectKey and fields; a missing member or a body that
	 * is not an object throws a runtime exception, which callJiraCreate reports as a parse error.
	 */
	public static JsonObject transformJsonToJiraCreateJson(String request) {
		
		JsonObject requestJson = new JsonParser().parse(request).getAsJsonObject();
		
		JsonObject result = new JsonObject();
		JsonObject fieldsJson = new JsonObject();
		JsonObject fieldIssueTypeId = new JsonObject();
		fieldIssueTypeId.addProperty("id", requestJson.get("issueTypeId").getAsString());
		fieldsJson.add("issuetype", fieldIssueTypeId);
		
		JsonObject fieldProject = new JsonObject();
		final String projectIdOrKey = requestJson.get("projectKey").getAsString();
		// A purely numeric value is sent as the project id and anything else as the key: "10000"
		// gives {"id":"10000"}, while "ABC" gives {"key":"ABC"}.
		if(StringUtils.isNumeric(projectIdOrKey)) {
			fieldProject.addProperty("id", projectIdOrKey);
		} else {
			fieldProject.addProperty("key", projectIdOrKey);
		}
		fieldsJson.add("project", fieldProject);
		
		JsonObject requestedFields = (JsonObject) requestJson.get("fields");
		// Each entry must be an object holding a value member, otherwise the cast or
		// getAsJsonObject throws.
		for (Map.Entry<String, JsonElement> requestedField : requestedFields.entrySet()) {
			boolean specialProcessingApplied = false;
			if(requestedField.getValue().getAsJsonObject().has("schema")) {
				JsonObject schemaJson = requestedField.getValue().getAsJsonObject().getAsJsonObject("schema");
				if(schemaJson.has("type")){
					final String type = schemaJson.get("type").getAsString();
					// A date that is JSON null or an empty string is sent as JSON null; any other
					// date string falls through to the plain copy at the end.
					if(type.equals("date")) {
						/*
						 * fix null values
						 */
						if(((JsonObject) requestedField.getValue()).get("value").isJsonNull() || StringUtils.isEmpty(((JsonObject) requestedField.getValue()).get("value").getAsString())) {
							fieldsJson.add(requestedField.getKey(), null);
							specialProcessingApplied = true;
						}
						
					} else if(type.equals("user") || type.equals("group")) {
						/*
						 * fix user/group format
						 */
						JsonObject user = new JsonObject();
						// User and group values arrive as a bare name that Jira wants wrapped:
						// "someuser" becomes {"name":"someuser"}.
						user.add("name", requestedField.getValue().getAsJsonObject().get("value"));
						fieldsJson.add(requestedField.getKey(), user);
						specialProcessingApplied = true;
					}
					
				}
				// select is the type the metadata transform gives to select custom fields and to
				// priority; its value is an option id, so "7" becomes {"id":"7"}.
				if(schemaJson.has("type") && schemaJson.get("type").getAsString().equals("select")) {
					/*
					 * fix type select
					 */
					JsonObject select = new JsonObject();
					select.add("id", requestedField.getValue().getAsJsonObject().get("value"));
					fieldsJson.add(requestedField.getKey(), select);
					specialProcessingApplied = true;
				}
				if(schemaJson.has("type") && schemaJson.get("type").getAsString().equals("multiselect")) {
					/*
					 * fix type multiselect
					 */
					final Iterator<JsonElement> valuesIter  = ((JsonArray) requestedField.getValue().getAsJsonObject().get("value")).iterator();
					JsonArray values = new JsonArray();
				    while(valuesIter.hasNext()) {
				    	JsonElement value = valuesIter.next(); 
				    	JsonObject selectedValue = new JsonObject();
					    selectedValue.addProperty("id", value.getAsString());
					    values.add(selectedValue);
				    }
					
					fieldsJson.add(requestedField.getKey(), values);
					specialProcessingApplied = true;
				}
				
			}
			// Fields without a schema, with an unhandled type, or holding a non-empty date keep
			// their value unchanged.
			if(!specialProcessingApplied) {
				fieldsJson.add(requestedField.getKey(), ((JsonObject) requestedField.getValue()).get("value"));
			}
		}
		
		result.add("fields", fieldsJson);
		
		if(logger.isDebugEnabled()) {
			logger.debug("transformded create json " + result.toString());
		}
		return result;
	}
	
	/**
	 * "cleanup" the raw json from jira to a good usable json for the js / templates 
	 */
	public static JsonObject transformJiraMetaToFieldsJson(JsonObject fieldsConfigJson) {
		// Each entry of fieldsConfigJson is modified in place and the same object is put into the
		// returned map, so the caller's input changes too.
		JsonObject fieldsJson = new JsonObject();
		// Project and issue type are left out because transformJsonToJiraCreateJson fills them
		// from projectKey and issueTypeId.
		List<String> ignoreKeyList = Arrays.asList("project", "issuetype");
		
		for (Map.Entry<String, JsonElement> element : fieldsConfigJson.entrySet()) {
			if(!ignoreKeyList.contains(element.getKey())) {
				boolean supported = false;
				JsonObject json = element.getValue().getAsJsonObject();
				// Every kept field starts with an empty-string value, which later branches replace
				// with null or an empty array where the type needs it.
				json.addProperty("value", "");
				if(json.has("schema")) {
					JsonObject schemaJson = json.getAsJsonObject("schema");
					if(schemaJson.has("type")) {
						final String type = schemaJson.get("type").getAsString();
						//default values zuweisen 
						if(type.equals("string")) {
							supported = true;
						} else if(type.equals("user") || type.equals("group")) {
							schemaJson.addProperty("fieldId", element.getKey());
							supported = true;
						} else if(type.equals("date")) {
							//TODO get user format for date
							json.add("value", new JsonNull());
							supported = true;
						}
					}
					// These checks run in sequence and a later one may override a type set
					// earlier: a textarea custom field reported as string ends up as longstring.
					if(schemaJson.has("custom") && schemaJson.get("custom").getAsString().equals("com.atlassian.jira.plugin.system.customfieldtypes:textarea")) {
						json.addProperty("value", "");
						schemaJson.addProperty("type", "longstring");
						supported = true;
					}
					if(schemaJson.has("custom") && schemaJson.get("custom").getAsString().equals("com.atlassian.jira.plugin.system.customfieldtypes:select")) {
						schemaJson.addProperty("type", "select");
						supported = true;
					}
					// Only arrays that are multiselect custom fields or lists of components or
					// versions count as supported; every other array gets the warning.
					if(schemaJson.has("type") && schemaJson.get("type").getAsString().equals("array")) {
						if(schemaJson.has("custom") && schemaJson.get("custom").getAsString().equals("com.atlassian.jira.plugin.system.customfieldtypes:multiselect")) {
							schemaJson.addProperty("type", "multiselect");
							json.add("value", new JsonArray());
							supported = true;
						}
						// For components and versions, each allowed value gets a value member
						// copied from its name, the same treatment priority receives below.
						if(schemaJson.has("items") && (schemaJson.get("items").getAsString().equals("component") || schemaJson.get("items").getAsString().equals("version"))) {
							schemaJson.addProperty("type", "multiselect");
							json.add("value", new JsonArray());
							if(json.has("allowedValues")) {
								Iterator<JsonElement> iterator = json.getAsJsonArray("allowedValues").iterator();
								while(iterator.hasNext()) {
									JsonElement allowedValueElement = iterator.next();
									if(allowedValueElement.isJsonObject()) {
										JsonObject allowedValueObject = (JsonObject) allowedValueElement;
										if(allowedValueObject.has("name")) {
											allowedValueObject.add("value", allowedValueObject.get("name"));
										}
									}
								}
							}
							supported = true;
						}
					}
					// Priority is shown as a single select, and each allowed value gets a value
					// member copied from its name.
					if(schemaJson.has("type") && schemaJson.get("type").getAsString().equals("priority")) {
						schemaJson.addProperty("type", "select");
						if(json.has("allowedValues")) {
							Iterator<JsonElement> iterator = json.getAsJsonArray("allowedValues").iterator();
							while(iterator.hasNext()) {
								JsonElement allowedValueElement = iterator.next();
								if(allowedValueElement.isJsonObject()) {
									JsonObject allowedValueObject = (JsonObject) allowedValueElement;
									if(allowedValueObject.has("name")) {
										allowedValueObject.add("value", allowedValueObject.get("name"));
									}
								}
							}
						}
						supported = true;
					}
					
					// The system description field becomes a longstring with an empty value,
					// whatever type Jira reported for it.
					if(schemaJson.has("system") && schemaJson.get("system").getAsString().equals("description")) {
						schemaJson.addProperty("type", "longstring");
						json.addProperty("value", "");
						supported = true;
					}
				}
				// Unsupported fields are still returned, carrying a localized warning instead of
				// being dropped.
				if(!supported) {
					json.addProperty("warnMessage", RestMessages.getString("JiraIssueResource.usermessage.error.unsupportedField"));
				}
			
				fieldsJson.add(element.getKey(), element.getValue());
			}
		}
		return fieldsJson;
	}

}
