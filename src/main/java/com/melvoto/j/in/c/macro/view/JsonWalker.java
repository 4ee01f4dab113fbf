/*
 * Turns a Jira JSON field value into display text. For the field "key" it ignores the element and
 * builds a link from the base URL and issue-key properties that JiraIssueMacro.execute sets on the
 * context. For any other field it recurses through the element: primitives become text, arrays are
 * joined with ", ", and objects are reduced to one chosen member. Output for fields other than key
 * is not escaped, so callers decide whether to escape it.
 */
package com.melvoto.j.in.c.macro.view;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.Iterator;

public class JsonWalker {
	
	public String transformJsonElement(String fieldName, ConversionContext context, JsonElement jsonElement) {
		
		if( "key".equals(fieldName)) {
			StringBuilder sb = new StringBuilder("<a href='");
			sb.append(escapeHtml(context.getProperty("melvoto.j.in.c.jira.baseurl")))
				.append("/browse/")
				.append(escapeHtml(context.getProperty("melvoto.j.in.c.jira.issueKey")))
				.append("'>")
				.append(escapeHtml(context.getProperty("melvoto.j.in.c.jira.issueKey")))
				.append("</a>");
			return sb.toString();
		} else {
			return transformJsonElement(jsonElement);
		}
	}
	
	/**
	 * String.valueOf turns a missing context property into the text "null".
	 */
	private static String escapeHtml(Object value) {
		String text = String.valueOf(value);
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&#39;");
	}
	
	private String transformJsonElement(JsonElement jsonElement) {
		// A Java null, as opposed to JsonNull, fails at this call. JsonNull reaches the final
		// branch and gives "".
		if(jsonElement.isJsonPrimitive()) {
			return transformJsonPrimive(jsonElement.getAsJsonPrimitive());
		} else if(jsonElement.isJsonObject()) {
			return transformJsonObject(jsonElement.getAsJsonObject());
		} else if (jsonElement.isJsonArray()) {
			return transformJsonArray(jsonElement.getAsJsonArray());
		} else {
			return "";
		}
	}
	
	private String transformJsonArray(JsonArray asJsonArray) {
		Iterator<JsonElement> it = asJsonArray.iterator();
		StringBuilder sb = new StringBuilder();
		while(it.hasNext()) {
			// For example, [{"name":"a"},{"name":"b"}] becomes "a, b", with no separator after the
			// last entry.
			sb.append(transformJsonElement(it.next()));
			if(it.hasNext()) {
				sb.append(", ");
			}
		}
		return sb.toString();
	}
	
	/**
	 * Uses the first of displayName, value or name found in the object.
	 */
	private String transformJsonObject(JsonObject asJsonObject) {
		
		if(asJsonObject.has("displayName")) {
			return transformJsonElement(asJsonObject.get("displayName"));
		} else if(asJsonObject.has("value")) {
			return transformJsonElement(asJsonObject.get("value"));
		} else if(asJsonObject.has("name")) {
			return transformJsonElement(asJsonObject.get("name"));
		} else {
			// An object without any of the three members, such as one with only an id, renders as
			// an empty string.
			return "";
		}
	}
	
	private String transformJsonPrimive(JsonPrimitive jsonElement) {
		if(jsonElement.isString()){
			return jsonElement.getAsString();
		} else if(jsonElement.isNumber()) {
			// toPlainString avoids exponent notation, so 1.0E3 is shown as "1000".
			return jsonElement.getAsBigDecimal().toPlainString();
		} else if(jsonElement.isBoolean()) {
			return Boolean.toString(jsonElement.getAsBoolean());
		} else {
			return "";
		}
	}
}
