/*
 * Exposes a JAX-RS resource under /jiraissue that the browser calls asynchronously to create Jira
 * issues and to read create metadata, projects, fields, issue types, users and groups. The lookup
 * endpoints delegate to JiraInfoService and turn a JiraCallException into a 500 response whose
 * body is the exception message. Issue creation goes through the first Jira application link. The
 * browser JSON is reshaped by JsonTransformatorHelper and posted to Jira's create endpoint with
 * ApplicationLinkResponseHandlerCreateIssue. Jira's answer is then either turned into an HTML
 * error list or enriched with a browse URL.
 */
package com.melvoto.j.in.c.macro.create.rest;

import com.melvoto.j.in.c.macro.RestMessages;
import com.melvoto.j.in.c.macro.create.service.JiraCallException;
import com.melvoto.j.in.c.macro.create.service.JiraInfoService;
import com.atlassian.applinks.api.ApplicationLink;
import com.atlassian.applinks.api.ApplicationLinkRequest;
import com.atlassian.applinks.api.ApplicationLinkService;
import com.atlassian.applinks.api.CredentialsRequiredException;
import com.atlassian.applinks.api.application.jira.JiraApplicationType;
import com.atlassian.sal.api.net.Request;
import com.atlassian.sal.api.net.ResponseException;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * Main rest endpoint that is used for Async access from javascript only will call Rest Api of server
 *
 */
@Path("/jiraissue")
public class JiraIssueResource {

	/**
	 * Supplies the Jira application links; create uses only the first one returned.
	 */
	private ApplicationLinkService applicationLinkService;
	
	private static final Logger logger = LoggerFactory.getLogger(JiraIssueResource.class);
	
	/**
	 * Performs every read-only Jira lookup; this class only wraps its results and failures into
	 * HTTP responses.
	 */
	private JiraInfoService jiraInfoService;

	public JiraIssueResource(ApplicationLinkService applicationLinkService, JiraInfoService jiraInfoService) {
		this.applicationLinkService = applicationLinkService;
		this.jiraInfoService = jiraInfoService;
	}

	/**
	 * Takes the raw JSON body from the browser and answers either 200 with {"result": jiraAnswer}
	 * or 500 with an error body.
	 */
	@POST
    @Path("/create")
	@Produces({MediaType.APPLICATION_JSON})
	@Consumes({MediaType.APPLICATION_JSON})
	@SuppressWarnings("unchecked")
    public Response create(String request) {
		//TODO sanity check
		
		try {
			JsonObject resultJson = new JsonObject();
		
			Iterable<ApplicationLink> applicationLinks = this.applicationLinkService.getApplicationLinks(JiraApplicationType.class);
			// With no Jira link nothing can be called, so a localized message is returned as a 500
			// before the request body is even parsed.
			if (!applicationLinks.iterator().hasNext()) {
				logger.error("No JIRA Application Link found");
				return Response.serverError().
						entity(RestMessages.getString("JiraIssueResource.response.rest.error.noApplicationLink")).
						build();
				
			}
			// When several Jira links exist, the first one the service yields is used, and this
			// same link later provides the display URL for the browse link.
			ApplicationLink jiraLink = applicationLinks.iterator().next();
			
			// Because the create handler accepts HTTP 400, Jira's validation failures arrive here
			// as a normal JsonObject with an errors member rather than as an exception.
			JsonObject callResultJson = callJiraCreate(jiraLink, request);
			if(callResultJson.has("errors")) {
				//build user readable error list as html
				JsonObject errorsJson = callResultJson.get("errors").getAsJsonObject();
				// Each error value is written with toString, so a JSON string keeps its quotes,
				// and is then HTML-escaped: {"summary":"Field required"} becomes
				// <ul><li>&quot;Field required&quot;</li></ul>.
				StringBuilder sb = new StringBuilder();
				sb.append("<ul>");
				for (Map.Entry<String, JsonElement> entry : errorsJson.entrySet()) {
					sb.append("<li>");
					sb.append(StringEscapeUtils.escapeHtml(entry.getValue().toString()));
					sb.append("</li>");
				}
				sb.append("</ul>");
				
				// The list is added to Jira's own answer, so the 500 body still carries the
				// original errors object next to errorDetails.
				callResultJson.addProperty("errorDetails", sb.toString());
				return Response.serverError().
						entity(callResultJson.toString()).
						build();
				
				
			}
			
			resultJson.add("result", callResultJson);
			// The link is built only when Jira returned a key: key ABC-12 gives the link's display
			// URL followed by /browse/ABC-12, stored as issueUrl inside result.
			if(resultJson.has("result") && resultJson.getAsJsonObject("result").has("key")) {
				StringBuilder sb = new StringBuilder(jiraLink.getDisplayUrl().toString());
				sb.append("/browse/");
				sb.append(resultJson.getAsJsonObject("result").get("key").getAsString());
				resultJson.getAsJsonObject("result").addProperty("issueUrl", sb.toString());
			}
			
			return Response.ok(resultJson.toString()).build();
		} catch (JiraCallException e) {
			// callJiraCreate always throws with a localized message, which becomes the 500 body.
			return Response.serverError().
					entity(e.getMessage()).
					build();
		} 
    }

	@GET
    @Path("/createmeta/{projectKey}/{issueTypeId}")
	@Produces({MediaType.APPLICATION_JSON})
	public Response getCreateMetadata(@PathParam("projectKey") String projectKey, @PathParam("issueTypeId") String issueTypeId) {
		try {
			// The metadata object from the service is serialized with toString before being sent.
			return Response.ok(jiraInfoService.getCreateMetadata(projectKey, issueTypeId).toString()).build();
		} catch (JiraCallException e) {
			return Response.serverError().
					entity(e.getMessage()).
					build();
		}
    }
	
	@GET
    @Path("/projectlist")
	@Produces({MediaType.APPLICATION_JSON})
	public Response projectList() {
		
		try {
			return Response.ok(jiraInfoService.projectList()).build();
		} catch (JiraCallException e) {
			return Response.serverError().
					entity(e.getMessage()).
					build();
		}
		
    }
	@GET
    @Path("/fieldlist")
	@Produces({MediaType.APPLICATION_JSON})
	public Response fieldList() {
		
		try {
			return Response.ok(jiraInfoService.fieldList()).build();
		} catch (JiraCallException e) {
			return Response.serverError().
					entity(e.getMessage()).
					build();
		}
		
    }
	@GET
    @Path("/issuetypelist/{projectKey}")
	@Produces({MediaType.APPLICATION_JSON})
	public Response projectTypeList(@PathParam("projectKey") String projectKey) {
		
		try {
			return Response.ok(jiraInfoService.issueTypeList(projectKey)).build();
		} catch (JiraCallException e) {
			return Response.serverError().
					entity(e.getMessage()).
					build();
		}
		
    }
	
	@GET
    @Path("/userpicker/{fieldName}")
	@Produces({MediaType.APPLICATION_JSON})
	public Response userPicker(@PathParam("fieldName") String fieldName) {
		// an empty query is answered with a message instead of calling Jira
		return Response.ok(RestMessages.getString("JiraIssueResource.response.rest.ignore.emptyUsername")).build();
    }
	
	@GET
    @Path("/userpicker/{fieldName}/{query}")
	@Produces({MediaType.APPLICATION_JSON})
	public Response userPicker(@PathParam("fieldName") String fieldName, @PathParam("query") String query) {
		
		try {
			// The query goes to the service together with the field name; the one-argument
			// overload handles requests that have no query segment.
			return Response.ok(jiraInfoService.userPicker(fieldName, query)).build();
		} catch (JiraCallException e) {
			return Response.serverError().
					entity(e.getMessage()).
					build();
		}
    }
	
	@GET
    @Path("/grouppicker/{fieldName}")
	@Produces({MediaType.APPLICATION_JSON})
	public Response groupPicker(@PathParam("fieldName") String fieldName) {
		// an empty query is answered with a message instead of calling Jira
		return Response.ok(RestMessages.getString("JiraIssueResource.response.rest.ignore.emptyGroupname")).build();
    }
	
	@GET
    @Path("/grouppicker/{fieldName}/{query}")
	@Produces({MediaType.APPLICATION_JSON})
	public Response groupPicker(@PathParam("fieldName") String fieldName, @PathParam("query") String query) {
		
		try {
			// Only the query reaches the service; the fieldName path segment is accepted but not
			// passed on.
			return Response.ok(jiraInfoService.groupPicker(query)).build();
		} catch (JiraCallException e) {
			return Response.serverError().
					entity(e.getMessage()).
					build();
		}
    }

	/**
	 * Posts the transformed request through an authenticated request from the link and maps every
	 * failure kind to a JiraCallException with a localized message, so create has to handle only
	 * that one type.
	 */
	private JsonObject callJiraCreate(ApplicationLink jiraLink, String request) throws JiraCallException {
		ApplicationLinkRequest createRequest;
		try {
			createRequest = jiraLink.createAuthenticatedRequestFactory().
					createRequest(Request.MethodType.POST, "rest/api/2/issue");
			createRequest.addHeader("Content-Type", "application/json");
			// The browser JSON is parsed inside this call, so malformed input surfaces as a
			// RuntimeException caught below.
			createRequest.setRequestBody(JsonTransformatorHelper.transformJsonToJiraCreateJson(request).toString());
			// Responses other than 200, 201 and 400 make the handler throw ResponseException; a
			// non-JSON body makes its Gson parse throw at runtime.
			JsonObject result = createRequest.execute(new ApplicationLinkResponseHandlerCreateIssue());
			// A null result is reported the same way as an unreachable Jira.
			if(result == null) {
				logger.warn("Received null from jira call - JIRA down?");
				throw new JiraCallException(RestMessages.getString("JiraIssueResource.response.rest.error.jiraDown"));
			}
			return result;
		} catch (ResponseException e) {
			logger.warn("Exception while calling jira, will return null as Result", e);
			throw new JiraCallException(RestMessages.getString("JiraIssueResource.response.rest.error.jiraDown"));
		} catch (CredentialsRequiredException e) {
			logger.warn("credential-related Exception while calling jira");
			throw new JiraCallException(RestMessages.getString("JiraIssueResource.response.rest.error.credential"));
		} catch(RuntimeException e) {
			logger.warn("Exception while Json parsing", e);
			throw new JiraCallException(RestMessages.getString("JiraIssueResource.response.rest.error.json.parse"));
		}
	}

}
