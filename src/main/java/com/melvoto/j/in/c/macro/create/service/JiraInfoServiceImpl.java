package com.melvoto.j.in.c.macro.create.service;

import com.melvoto.j.in.c.macro.RestMessages;
import com.melvoto.j.in.c.macro.create.rest.ApplicationLinkResponseHandlerCallJira;
import com.melvoto.j.in.c.macro.create.rest.JsonTransformatorHelper;
import com.atlassian.applinks.api.ApplicationLink;
import com.atlassian.applinks.api.ApplicationLinkRequest;
import com.atlassian.applinks.api.ApplicationLinkService;
import com.atlassian.applinks.api.CredentialsRequiredException;
import com.atlassian.applinks.api.application.jira.JiraApplicationType;
import com.atlassian.sal.api.net.Request;
import com.atlassian.sal.api.net.ResponseException;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of the JIRA-information-service.
 * used to handle jiracall-things
 */
public class JiraInfoServiceImpl implements JiraInfoService {
	private ApplicationLinkService applicationLinkService;
	private static final Logger logger = LoggerFactory.getLogger(JiraInfoService.class);

	public JiraInfoServiceImpl(ApplicationLinkService applicationLinkService) {
		this.applicationLinkService = applicationLinkService;
	}

	/** list containing field-IDs which should be hidden because macro/frontent-code cant handle them */
	private static Set<String> hideFieldList = new HashSet<String>(25);

	static {
		// these fields should be ignored, to not allowed to create/update them
		hideFieldList.add("issuetype");
		// Ids are matched exactly and case-sensitively, so "lastViewed" must keep its casing. The
		// set only filters fieldList, not the create metadata.
		hideFieldList.add("project");
		hideFieldList.add("aggregatetimespent");
		hideFieldList.add("workratio");
		hideFieldList.add("lastViewed");
		hideFieldList.add("watches");
		hideFieldList.add("thumbnail");
		hideFieldList.add("created");
		hideFieldList.add("aggregatetimeoriginalestimate");
		hideFieldList.add("issuelinks");
		hideFieldList.add("updated");
		hideFieldList.add("status");
		hideFieldList.add("issuekey");
		hideFieldList.add("timetracking");
		hideFieldList.add("aggregatetimeestimate");
		hideFieldList.add("creator");
		hideFieldList.add("subtasks");
		hideFieldList.add("aggregateprogress");
		hideFieldList.add("progress");
		hideFieldList.add("votes");
		hideFieldList.add("worklog");
		hideFieldList.add("comment");
		hideFieldList.add("labels");
		hideFieldList.add("attachment");
		hideFieldList.add("security");
	}

	/**
	 * Requests the Jira-issuemetadata json for given input-parameters, if the user has permission
	 * Will transform the json for given input-parameters received by jira to 
	 * own fields-json
	 * @param projectKey - key to given project 
	 * @param issueTypeId - id of the given issueType
	 * @return the transformed fields-json
	 * @throws JiraCallException 
	 */
	@Override
	public JsonObject getCreateMetadata(String projectKey, String issueTypeId)
			throws JiraCallException {
		// Only the first project and its first issue type in the answer are used, so exactly one
		// issue type per call is expected.
		String createMeta = callGetJiraCreatemeta(projectKey, issueTypeId);
		JsonObject jiraJson = new JsonParser().parse(createMeta).getAsJsonObject();
		// An empty or missing projects or issuetypes array means the user may not create issues
		// there. It is reported as a permission error, not as an empty field list.
		if (!jiraJson.has("projects") || jiraJson.getAsJsonArray("projects").size() == 0 
				|| !(jiraJson.getAsJsonArray("projects").get(0).getAsJsonObject().has("issuetypes") 
				&& jiraJson.getAsJsonArray("projects").get(0).getAsJsonObject().getAsJsonArray("issuetypes").size() != 0)) {
			JsonObject resultJson = new JsonObject();
			resultJson.addProperty("error", RestMessages.getString("JiraIssueResource.usermessage.error.noPermission", projectKey));
			// The message is a json text with an "error" property, not plain text like the
			// messages from callJira.
			throw new JiraCallException(resultJson.toString());
		} else {
			JsonObject fieldsConfigJson = jiraJson.getAsJsonArray("projects")
				.get(0).getAsJsonObject().getAsJsonArray("issuetypes")
				.get(0).getAsJsonObject().getAsJsonObject("fields");
			return JsonTransformatorHelper.transformJiraMetaToFieldsJson(fieldsConfigJson);
		}
	}

	/**
	 * requests jira and checks for input query results. 
	 * @param query - Text given in the input-field in jira
	 * @return requested results as json string
	 * @throws JiraCallException 
	 */
	@Override
	public String groupPicker(String query) throws JiraCallException {
		String groupList = callJiraGroupPicker(query);
		// Both pickers pass Jira's answer through unchanged unless it holds exactly one entry
		// equal to the query.
		return perfectMatchChecker(groupList, query, "groups");
	}

	/**
	 * requests jira and checks for input query results. 
	 * @param fieldName - name of the input-field in jira
	 * @param query - Text given in the input-field in jira
	 * @return requested results as json string
	 * @throws JiraCallException 
	 */
	@Override
	public String userPicker(String fieldName, String query) throws JiraCallException {
		String userList = callJiraUserPicker(fieldName, query);
		return perfectMatchChecker(userList, query, "users");
	}
	
	/**
	 * macro-js-method for creating projectlist
	 * @return projectlist
	 * @throws JiraCallException 
	 */
	@Override
	public String projectList() throws JiraCallException {
		String jcall = callJira("rest/api/2/project");
		JsonArray resultJsonArray = new JsonArray();
		try {
			// A malformed entry stops the loop, but entries added before it stay in the result, so
			// the list can be partial rather than empty.
			JsonArray projectList = new JsonParser().parse(jcall).getAsJsonArray();
			Iterator<JsonElement> iterator  = projectList.iterator();
			while(iterator.hasNext()) {
				JsonObject element = iterator.next().getAsJsonObject();
				JsonObject result = new JsonObject();
				result.add("id", element.get("id"));
				result.add("text", element.get("name"));
				resultJsonArray.add(result);
			}
		} catch(RuntimeException e) {
			logger.warn("runtime exception while processing the project-json from jira, will return empty list");
		}
		return resultJsonArray.toString(); 
	}

	/**
	 * macro-js-method for creating fieldlist.
	 * @return fieldlist
	 * @throws JiraCallException 
	 */
	@Override
	public String fieldList() throws JiraCallException {
		String jcall = callJira("rest/api/2/field");
		JsonArray resultJsonArray = new JsonArray();
		try {
			// An entry without "id" or "name" throws inside the try. Entries already added are
			// kept.
			JsonArray fieldList = new JsonParser().parse(jcall).getAsJsonArray();
			Iterator<JsonElement> iterator  = fieldList.iterator();
			while(iterator.hasNext()) {
				JsonObject element = iterator.next().getAsJsonObject();
				JsonObject result = new JsonObject();
				if (!hideFieldList.contains(element.get("id").getAsString())) {
					result.add("id", element.get("id"));
					// The text shows the name followed by the id, e.g. name "Summary", id
					// "summary" gives "Summary (summary)", so fields with equal names stay
					// distinguishable.
					result.addProperty("text", new StringBuilder()
							.append(element.get("name").getAsString())
							.append(" (")
							.append(element.get("id").getAsString())
							.append(")").toString());
					resultJsonArray.add(result);
				}
			}
		} catch(RuntimeException e) {
			logger.warn("runtime exception while processing the field-json from jira, will return empty list");
		}
		return resultJsonArray.toString(); 
	}

	/**
	 * macro-js-method for creating Issuetypelist
	 * @param projectKey
	 * @return Issuelist
	 * @throws JiraCallException 
	 */
	@Override
	public String issueTypeList(String projectKey) throws JiraCallException {
		String jcall = callJira(new StringBuilder().append("rest/api/2/project/")
			.append(encode(projectKey)).append("?").append("expand=issueTypes").toString());
		JsonArray resultJsonArray = new JsonArray();
		try {
			JsonParser parser = new JsonParser();
			JsonObject jiraJson = parser.parse(jcall).getAsJsonObject();
			JsonArray issueTypeList = jiraJson.get("issueTypes").getAsJsonArray();
			Iterator<JsonElement> iterator = issueTypeList.iterator();
			while(iterator.hasNext()) {
				JsonObject element = iterator.next().getAsJsonObject();
				// Sub-task issue types are left out. An entry without a "subtask" flag throws and
				// ends the loop, keeping earlier entries.
				if (!element.get("subtask").getAsBoolean()) {
					JsonObject result = new JsonObject();
					result.add("id", element.get("id"));
					result.add("text", element.get("name"));
					resultJsonArray.add(result);
				}
			}
		} catch (RuntimeException e) {
			logger.warn("runtime exception while processing the json from jira, will return empty list");
		}
		return resultJsonArray.toString();
	}

	/** 
	 * Helper for performing a check if the jira-respone matches perfectly the query
	 * if it does, it will return an specific response saying so, else it will return the jira-list
	 * @param query - Text that was given in input in the input-field in jira
	 * @param jiraList - the JIRA-json-response gotten by calling jira
	 * @param element - the name to search in result-jira-json for input
	 * @return the jira-list or an custom json 
	 */
	public String perfectMatchChecker(String jiraList, String query, String element) {
		// A body that is not a json object throws here, outside the try, and reaches the caller.
		JsonObject jiraJson = new JsonParser().parse(jiraList).getAsJsonObject();
		if (!jiraJson.has(element)) {
			return jiraList;
		}

		JsonArray asJsonArray = jiraJson.get(element).getAsJsonArray();
		try {
			// Needs exactly one hit whose name equals the query, case-sensitively. Two hits or a
			// differing case return Jira's list as is.
			if (asJsonArray.size() == 1 && 
					asJsonArray.get(0).getAsJsonObject().get("name").getAsString().equals(query)) {
				// This replaces the whole Jira list, so callers must expect this message instead
				// of a json list.
				return RestMessages.getString("JiraIssueResource.response.rest.ignore.perfectMatch");
			}
		} catch (RuntimeException e) {
			if (logger.isDebugEnabled()) {
				logger.debug("something went wrong while cecking if the given query is a username, ignoring check", e);
			}
		}
		return jiraList;
	}

	/**
	 * Helper for request a group from jira
	 * @param query - query input to look for a given group in jira
	 * @return the groups found by calling jira via given query
	 * @throws JiraCallException 
	 */
	private String callJiraGroupPicker(String query) throws JiraCallException {
		StringBuilder sb = new StringBuilder().append("/rest/api/2/groups/picker?")
		    .append("query=").append(encode(query));
		return callJira(sb.toString());
	}

	/**
	 * Helper for request a user from jira
	 * @param fieldName - name of the input-field in jira
	 * @param query - query input to look for a given user in jira
	 * @return the users found by calling jira via given query
	 * @throws JiraCallException 
	 */
	private String callJiraUserPicker(String fieldName, String query) throws JiraCallException {
		StringBuilder sb = new StringBuilder().append("/rest/api/1.0/users/picker?")
			.append("fieldName=").append(encode(fieldName)).append("&query=").append(encode(query));
		return callJira(sb.toString());
	}

	/**
	 * Method to create url to create-metadata-fields, thus making it possible to get the create-metadata-creationinformation
	 * @param projectKey - id of the project to send to jira
	 * @param issueTypeId - id of the given issuetype to send to jira
	 * @return the createmeta-json as received from jira
	 * @throws JiraCallException 
	 */
	private String callGetJiraCreatemeta(String projectKey, String issueTypeId
			) throws JiraCallException {
		// The same value is sent both as projectKeys and as projectIds, so a key or an id given in
		// projectKey selects the project.
		StringBuilder sb = new StringBuilder().append("rest/api/2/issue/createmeta?")
			.append("projectKeys=").append(encode(projectKey)).append("&projectIds=").append(encode(projectKey))
			.append("&issuetypeIds=").append(encode(issueTypeId))
			.append("&expand=projects.issuetypes.fields");
		return callJira(sb.toString());
	}

	/**
	 * Encodes a value for a jira request url, so that characters such as / ? & stay part of the
	 * value. A missing value reads as null, and if utf-8 is not supported the value is used as is.
	 */
	private static String encode(String value) {
		try {
			// String.valueOf turns null into the text "null", so a missing value is still sent.
			return URLEncoder.encode(String.valueOf(value), "utf-8");
		} catch (UnsupportedEncodingException e) {
			return String.valueOf(value);
		}
	}

	/**
	 * method to handle the call to jira.
	 * @param url rest-url to call on the linked jira
	 * @return return String of gotten response
	 * @throws JiraCallException 
	 */
	private String callJira(String url) throws JiraCallException {
	 	Iterable<ApplicationLink> applicationLinks = applicationLinkService
	 		.getApplicationLinks(JiraApplicationType.class);

		// When several Jira links exist, only the first one returned by the service is used.
		if (applicationLinks.iterator().hasNext()) {
			ApplicationLink jiraLink = applicationLinks.iterator().next();
			try {
    		ApplicationLinkRequest createRequest = jiraLink.createAuthenticatedRequestFactory()
					.createRequest(Request.MethodType.GET, url);
				// A null result from the handler is treated the same as a failed response and
				// reported as Jira being down.
				String result = createRequest.execute(new ApplicationLinkResponseHandlerCallJira());
				if (result == null) {
					logger.warn("Received null from jira call - JIRA down?");
					throw new JiraCallException(RestMessages.getString("JiraIssueResource.response.rest.error.jiraDown"));
				}
				return result;
			} catch (ResponseException e) {
				logger.warn("Exception while calling jira, will throw a jira call exception");
				// The cause is only logged as a warning and is not attached to the new exception.
				throw new JiraCallException(RestMessages.getString("JiraIssueResource.response.rest.error.jiraDown"));
			} catch (CredentialsRequiredException e) {
				logger.warn("credential-related Exception while calling jira");
				// This message differs from the others, so the user can tell missing authorisation
				// apart from an unreachable Jira.
				throw new JiraCallException(RestMessages.getString("JiraIssueResource.response.rest.error.credential"));
			}
		} else {
			logger.error("No JIRA Application Link found");
			throw new JiraCallException(RestMessages.getString("JiraIssueResource.response.rest.error.noApplicationLink"));
		}
	}
}
