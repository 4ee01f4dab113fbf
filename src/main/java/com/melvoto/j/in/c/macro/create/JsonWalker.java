/*
 * Turns one field's entry from Jira create metadata into rendered HTML through Velocity templates.
 * transformFieldJsonElement fills the input-field template and transformLabelJsonElement fills the
 * label template. Both read scalar values through transformJsonElement, which recursively flattens
 * primitives, objects and arrays into plain strings. The walker keeps no fields, so one instance
 * can serve any number of calls.
 */
package com.melvoto.j.in.c.macro.create;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class JsonWalker {

    /**
     * parse the metadata information and create form-input field. uses the templates to render the input elements.
     */
    public String transformFieldJsonElement(String fieldName, JsonElement jsonElement, ConversionContext context) {
        // These defaults apply when the element is not an object or lacks a key: an empty type,
        // not required, and no allowed values.
        String fieldType = "";
        Boolean required = false;
        List<JsonObject> allowedValues = new ArrayList<JsonObject>();
        if (jsonElement.isJsonObject()) {
            JsonObject asJsonObject = jsonElement.getAsJsonObject();
            if (asJsonObject.has("schema")) {
                JsonObject schemaJson = asJsonObject.getAsJsonObject("schema");
                if (schemaJson.has("type")) {
                    fieldType = transformJsonElement(schemaJson.get("type"));
                }
            }
            if (asJsonObject.has("allowedValues")) {
                // Every allowed value must be a JSON object; Gson's getAsJsonObject throws
                // IllegalStateException on any other element, and the caller catches it as a
                // RuntimeException.
                Iterator<JsonElement> iterator = asJsonObject.get("allowedValues").getAsJsonArray().iterator();
                while (iterator.hasNext()) {
                    allowedValues.add(iterator.next().getAsJsonObject());
                }
            }
            if (asJsonObject.has("required")) {
                // The value is flattened to a string and parsed with Boolean.valueOf, so only
                // "true" in any letter case gives true. For example, {"required":true} becomes
                // "true" and then true, while any other value leaves it false.
                required = Boolean.valueOf(transformJsonElement(asJsonObject.get("required")));
            }
        }
        Map<String, Object> velocityContext = MacroUtils.defaultVelocityContext();
        velocityContext.put("fieldName", fieldName);
        velocityContext.put("fieldType", fieldType);
        velocityContext.put("required", required);
        velocityContext.put("allowedValues", allowedValues);
        return VelocityUtils.getRenderedTemplate("templates/melvoto/j/in/c/createIssueField.vm", velocityContext);
    }

    public String transformLabelJsonElement(String fieldName, JsonElement jsonElement, ConversionContext context) {
        // The label falls back to the field id when the metadata has no "name"; for id summary,
        // the entry {"name":"Summary"} gives the label "Summary".
        String label = fieldName;
        Boolean required = false;
        if (jsonElement.isJsonObject()) {
            JsonObject asJsonObject = jsonElement.getAsJsonObject();
            if (asJsonObject.has("name")) {
                label = transformJsonElement(asJsonObject.get("name"));
            }
            if (asJsonObject.has("required")) {
                required = Boolean.valueOf(transformJsonElement(asJsonObject.get("required")));
            }
        }
        Map<String, Object> velocityContext = MacroUtils.defaultVelocityContext();
        velocityContext.put("label", label);
        velocityContext.put("required", required);
        return VelocityUtils.getRenderedTemplate("templates/melvoto/j/in/c/createIssueLabel.vm", velocityContext);
    }

    private String transformJsonElement(JsonElement jsonElement) {
        if (jsonElement.isJsonPrimitive()) {
            return transformJsonPrimive(jsonElement.getAsJsonPrimitive());
        } else if (jsonElement.isJsonObject()) {
            return transformJsonObject(jsonElement.getAsJsonObject());
        } else if (jsonElement.isJsonArray()) {
            return transformJsonArray(jsonElement.getAsJsonArray());
        }
        // JsonNull, including explicit nulls in the metadata, becomes an empty string.
        return "";
    }

    /**
     * Elements are flattened recursively and joined with ", "; for example,
     * [{"name":"a"},{"value":"b"}] gives "a, b", and an empty array gives "".
     */
    private String transformJsonArray(JsonArray asJsonArray) {
        StringBuilder sb = new StringBuilder();
        Iterator<JsonElement> iterator = asJsonArray.iterator();
        while (iterator.hasNext()) {
            sb.append(transformJsonElement(iterator.next()));
            if (iterator.hasNext()) {
                sb.append(", ");
            }
        }
        return sb.toString();
    }

    /**
     * Picks one representative key in fixed priority: displayName, then value, then name. An
     * object with none of them flattens to "".
     */
    private String transformJsonObject(JsonObject asJsonObject) {
        if (asJsonObject.has("displayName")) {
            return transformJsonElement(asJsonObject.get("displayName"));
        } else if (asJsonObject.has("value")) {
            return transformJsonElement(asJsonObject.get("value"));
        } else if (asJsonObject.has("name")) {
            return transformJsonElement(asJsonObject.get("name"));
        }
        return "";
    }

    private String transformJsonPrimive(JsonPrimitive jsonElement) {
        if (jsonElement.isString()) {
            return jsonElement.getAsString();
        } else if (jsonElement.isNumber()) {
            // toPlainString avoids exponent notation; for example, a number written as 1E+3
            // becomes "1000".
            return jsonElement.getAsBigDecimal().toPlainString();
        } else if (jsonElement.isBoolean()) {
            return Boolean.toString(jsonElement.getAsBoolean());
        }
        return "";
    }

}
