/*
 * Created issues live only in this process's memory, unlike Jira, which keeps them in its
 * database.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * Stand-in for Jira: a small HTTP server on this machine serving the Jira REST calls that j.in.c
 * makes, from its data file standin/jira-data.json, and keeping the issues it creates in memory.
 * Start it with the port to listen on (0 for a free one): JiraStandIn PORT
 */
public class JiraStandIn implements HttpHandler {

	private final JsonObject data;
	private final Map<String, JsonObject> issues = new LinkedHashMap<String, JsonObject>();
	private final HttpServer server;

	public JiraStandIn(int port) throws IOException {
		try (Reader reader = new InputStreamReader(JiraStandIn.class.getResourceAsStream("jira-data.json"), StandardCharsets.UTF_8)) {
			data = JsonParser.parseReader(reader).getAsJsonObject();
		}
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this);
		server.start();
	}

	public static void main(String[] args) throws IOException {
		System.out.println("Jira stand-in at " + new JiraStandIn(Integer.parseInt(args[0])).getBaseUrl());
	}

	public String getBaseUrl() {
		return "http://localhost:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	@Override
	public synchronized void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
		int status = 200;
		JsonElement answer = null;
		if ("POST".equals(exchange.getRequestMethod())) {
			if (path.equals("/rest/api/2/issue")) {
				JsonObject errors = new JsonObject();
				answer = create(JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
						.getAsJsonObject().getAsJsonObject("fields"), errors);
				status = errors.size() == 0 ? 201 : 400;
			}
		} else if (path.equals("/rest/api/2/project")) {
			answer = data.get("projects");
		} else if (path.startsWith("/rest/api/2/project/")) {
			answer = project(path.substring("/rest/api/2/project/".length()));
		} else if (path.equals("/rest/api/2/field")) {
			answer = data.get("fields");
		} else if (path.equals("/rest/api/2/issue/createmeta")) {
			answer = createmeta(query);
		} else if (path.startsWith("/rest/api/2/issue/")) {
			// Issues are found only by key, while Jira also accepts the id.
			answer = issues.get(path.substring("/rest/api/2/issue/".length()));
		} else if (path.equals("/rest/api/2/groups/picker")) {
			answer = picker("groups", query.get("query"));
		} else if (path.equals("/rest/api/1.0/users/picker")) {
			answer = picker("users", query.get("query"));
		}
		if (answer == null) {
			status = 404;
			answer = JsonParser.parseString("{\"errorMessages\":[\"Not found: " + path + "\"],\"errors\":{}}");
		}
		byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** The project with the given key or id, or null. */
	private JsonObject project(String keyOrId) {
		for (JsonElement element : data.getAsJsonArray("projects")) {
			JsonObject project = element.getAsJsonObject();
			if (keyOrId.equals(project.get("key").getAsString()) || keyOrId.equals(project.get("id").getAsString())) {
				return project;
			}
		}
		return null;
	}

	/** The create metadata of the projects named by projectKeys or projectIds, for the issue types named by issuetypeIds. */
	private JsonObject createmeta(Map<String, String> query) {
		List<String> keys = list(query.get("projectKeys"));
		List<String> ids = list(query.get("projectIds"));
		List<String> issueTypeIds = list(query.get("issuetypeIds"));
		JsonArray projects = new JsonArray();
		for (JsonElement element : data.getAsJsonArray("projects")) {
			JsonObject project = element.getAsJsonObject();
			if (keys.contains(project.get("key").getAsString()) || ids.contains(project.get("id").getAsString())) {
				JsonObject result = new JsonObject();
				result.add("id", project.get("id"));
				result.add("key", project.get("key"));
				result.add("name", project.get("name"));
				JsonArray issueTypes = new JsonArray();
				for (JsonElement issueType : project.getAsJsonArray("issueTypes")) {
					String issueTypeId = issueType.getAsJsonObject().get("id").getAsString();
					if (issueTypeIds.isEmpty() || issueTypeIds.contains(issueTypeId)) {
						JsonObject withFields = issueType.getAsJsonObject().deepCopy();
						// Fields come with every issue type, whereas Jira lists them only when
						// asked with expand=projects.issuetypes.fields.
						withFields.add("fields", data.getAsJsonObject("createmeta").get(issueTypeId).deepCopy());
						issueTypes.add(withFields);
					}
				}
				result.add("issuetypes", issueTypes);
				projects.add(result);
			}
		}
		JsonObject answer = new JsonObject();
		answer.add("projects", projects);
		return answer;
	}

	/**
	 * Checks the fields against the create metadata of their project and issue type, and keeps the
	 * issue with each value resolved to the allowed value, user or group that it names.
	 */
	private JsonObject create(JsonObject fields, JsonObject errors) {
		JsonObject project = fields.has("project") ? project(reference(fields.get("project"))) : null;
		JsonObject createmeta = null;
		if (project == null) {
			errors.addProperty("project", "valid project is required");
		} else {
			String issueTypeId = fields.has("issuetype") ? reference(fields.get("issuetype")) : "";
			for (JsonElement issueType : project.getAsJsonArray("issueTypes")) {
				if (issueType.getAsJsonObject().get("id").getAsString().equals(issueTypeId)) {
					createmeta = data.getAsJsonObject("createmeta").getAsJsonObject(issueTypeId);
				}
			}
			if (createmeta == null) {
				errors.addProperty("issuetype", "valid issue type is required");
			}
		}
		JsonObject issueFields = new JsonObject();
		for (Map.Entry<String, JsonElement> field : fields.entrySet()) {
			if (createmeta != null && !createmeta.has(field.getKey())) {
				errors.addProperty(field.getKey(), "Field '" + field.getKey() + "' cannot be set. It is not on the appropriate screen, or unknown.");
			}
		}
		for (Map.Entry<String, JsonElement> entry : createmeta == null ? Collections.<Map.Entry<String, JsonElement>>emptySet() : createmeta.entrySet()) {
			JsonObject meta = entry.getValue().getAsJsonObject();
			JsonElement value = fields.get(entry.getKey());
			if (value == null || value.isJsonNull() || value.toString().matches("\"\"|\\[\\]")) {
				if (meta.get("required").getAsBoolean()) {
					errors.addProperty(entry.getKey(), meta.get("name").getAsString() + " is required.");
				}
				continue;
			}
			String type = meta.getAsJsonObject("schema").get("type").getAsString();
			JsonArray candidates = meta.has("allowedValues") ? meta.getAsJsonArray("allowedValues")
					: type.equals("user") ? data.getAsJsonArray("users") : type.equals("group") ? data.getAsJsonArray("groups") : null;
			JsonElement resolved = candidates == null ? value : resolve(value, candidates);
			if (resolved == null) {
				errors.addProperty(entry.getKey(), "The value of " + meta.get("name").getAsString() + " is not valid.");
			} else {
				issueFields.add(entry.getKey(), resolved);
			}
		}
		if (errors.size() > 0) {
			JsonObject answer = new JsonObject();
			answer.add("errorMessages", new JsonArray());
			answer.add("errors", errors);
			return answer;
		}
		// Key numbers count every issue created so far across all projects, while Jira numbers
		// each project on its own: after DEMO-1, the first issue in project TEST gets id 10101 and
		// key TEST-2.
		String id = String.valueOf(10100 + issues.size());
		String key = project.get("key").getAsString() + "-" + (issues.size() + 1);
		JsonObject answer = new JsonObject();
		answer.addProperty("id", id);
		answer.addProperty("key", key);
		answer.addProperty("self", getBaseUrl() + "/rest/api/2/issue/" + id);
		JsonObject issue = answer.deepCopy();
		issue.add("fields", issueFields);
		JsonObject renderedFields = new JsonObject();
		if (issueFields.has("description")) {
			// The description is only HTML-escaped and wrapped in one paragraph, whereas Jira
			// renders its wiki markup.
			renderedFields.addProperty("description", "<p>" + StringEscapeUtils.escapeHtml(issueFields.get("description").getAsString()) + "</p>");
		}
		// renderedFields and names are always stored and returned, while Jira adds them only when
		// the expand parameter asks for them.
		issue.add("renderedFields", renderedFields);
		JsonObject names = new JsonObject();
		for (JsonElement field : data.getAsJsonArray("fields")) {
			names.add(field.getAsJsonObject().get("id").getAsString(), field.getAsJsonObject().get("name"));
		}
		issue.add("names", names);
		issues.put(key, issue);
		return answer;
	}

	/** The key or the id that a {"key": ...} or {"id": ...} object names. */
	private static String reference(JsonElement element) {
		JsonObject object = element.getAsJsonObject();
		return (object.has("key") ? object.get("key") : object.get("id")).getAsString();
	}

	/** The candidate (for an array, each) that the value names by id, key or name, or null if there is none. */
	private static JsonElement resolve(JsonElement value, JsonArray candidates) {
		if (value.isJsonArray()) {
			JsonArray resolved = new JsonArray();
			for (JsonElement item : value.getAsJsonArray()) {
				JsonElement candidate = resolve(item, candidates);
				if (candidate == null) {
					return null;
				}
				resolved.add(candidate);
			}
			return resolved;
		}
		for (JsonElement candidate : candidates) {
			for (String name : Arrays.asList("id", "key", "name")) {
				if (value.isJsonObject() && value.getAsJsonObject().has(name)
						&& value.getAsJsonObject().get(name).equals(candidate.getAsJsonObject().get(name))) {
					return candidate;
				}
			}
		}
		return null;
	}

	/** The users or groups whose name or display name holds the query, ignoring case. */
	private JsonObject picker(String kind, String query) {
		String text = query == null ? "" : query.toLowerCase();
		JsonArray found = new JsonArray();
		for (JsonElement element : data.getAsJsonArray(kind)) {
			JsonObject entry = element.getAsJsonObject();
			if (entry.get("name").getAsString().toLowerCase().contains(text)
					|| (entry.has("displayName") && entry.get("displayName").getAsString().toLowerCase().contains(text))) {
				found.add(entry);
			}
		}
		JsonObject answer = new JsonObject();
		// maxResults is ignored, so every match is listed and the header always reads n of n,
		// while Jira cuts the list at its limit.
		answer.addProperty("header", "Showing " + found.size() + " of " + found.size() + " matching " + kind);
		answer.addProperty("total", found.size());
		answer.add(kind, found);
		return answer;
	}

	private static List<String> list(String commaSeparated) {
		return commaSeparated == null ? Collections.<String>emptyList() : Arrays.asList(commaSeparated.split(","));
	}

	private static Map<String, String> query(String rawQuery) throws IOException {
		Map<String, String> query = new HashMap<String, String>();
		for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
			String[] nameAndValue = pair.split("=", 2);
			query.put(URLDecoder.decode(nameAndValue[0], "UTF-8"), nameAndValue.length > 1 ? URLDecoder.decode(nameAndValue[1], "UTF-8") : "");
		}
		return query;
	}
}
