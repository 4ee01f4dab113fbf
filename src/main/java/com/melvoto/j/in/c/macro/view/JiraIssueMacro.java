/*
 * Renders a Confluence macro that fetches one Jira issue through a Jira application link and fills
 * the placeholder tags in the rich-text body with that issue's data. execute puts the link's
 * display URL and the issue key on the conversion context, requests the issue with rendered fields
 * and names expanded, and passes the JSON to transformBody. The finally block removes both
 * properties again, so they exist only while the request and the body transformation run.
 * transformBody replaces label tags from "names" first and value tags second, and JsonWalker turns
 * each JSON value into text. Most failures end as an escaped warning block instead of an
 * exception.
 */
package com.melvoto.j.in.c.macro.view;

import com.atlassian.applinks.api.ApplicationLink;
import com.atlassian.applinks.api.ApplicationLinkResponseHandler;
import com.atlassian.applinks.api.ApplicationLinkService;
import com.atlassian.applinks.api.CredentialsRequiredException;
import com.atlassian.applinks.api.application.jira.JiraApplicationType;
import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.sal.api.net.Request;
import com.atlassian.sal.api.net.Response;
import com.atlassian.sal.api.net.ResponseException;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JiraIssueMacro implements Macro{
	
	
	private static final Logger logger = LoggerFactory.getLogger(JiraIssueMacro.class); 
	
	private ApplicationLinkService applicationLinkService;
	private JsonWalker jiraJsonWalker;
	
	public JiraIssueMacro(ApplicationLinkService applicationLinkService) {
		this.applicationLinkService = applicationLinkService;
		this.jiraJsonWalker = new JsonWalker();
	}
	
	/**
	 * Group 1 is the field name between the tags, and attributes on the opening tag are ignored.
	 * The character class allows only letters, digits and underscore, so "customfield_10010"
	 * matches, while a name with a hyphen or dot leaves the tag in the output unchanged.
	 */
	static Pattern JIRA_ISSUE_FIELD_PATTERN = Pattern.compile("<j-in-c-issue-field[^>]*>([\\w_\\d]+)</j-in-c-issue-field>");
	static Pattern JIRA_ISSUE_FIELD_LABEL_PATTERN = Pattern.compile("<j-in-c-issue-fieldlabel[^>]*>([\\w_\\d]+)</j-in-c-issue-fieldlabel>");

	@Override
	public String execute(Map<String, String> parameters, String body, ConversionContext context)throws MacroExecutionException {
		// Only the first Jira link returned is used, even when several exist.
		Iterable<ApplicationLink> applicationLinks = applicationLinkService.getApplicationLinks(JiraApplicationType.class);
		
		if( applicationLinks.iterator().hasNext() ) {
			ApplicationLink jiraLink = applicationLinks.iterator().next();
			final String issueKey = parameters.get("issueKey");
			
			// JsonWalker reads these two properties to build the key link and logmessage reads the
			// issue key, so they must be set before the request is made.
			context.setProperty("melvoto.j.in.c.jira.baseurl", jiraLink.getDisplayUrl());
			context.setProperty("melvoto.j.in.c.jira.issueKey", issueKey);
			
			try {
			  // String.valueOf turns a missing issueKey parameter into the text "null" before it
			  // is URL-encoded as UTF-8. The expand parameter adds the "renderedFields" and
			  // "names" objects, which transformBody reads without checking.
			  String result =	jiraLink.createAuthenticatedRequestFactory().createRequest(Request.MethodType.GET, "/rest/api/2/issue/" +
	            URLEncoder.encode(String.valueOf(issueKey), "utf-8") +"?expand=renderedFields,names" ).
	            execute(new ApplicationLinkResponseHandler<String>() {
	              @Override
	              public String credentialsRequired(Response response) throws ResponseException {
	                // This ResponseException is caught below, so missing credentials end in the
	                // "no auth error" warning.
	                throw new ResponseException("no auth error");
	              }
	              @Override
	              public String handle(Response response) throws ResponseException {
	            	// Only status 200 yields a body. The messages for 404 and other codes reach
	            	// the user through generateUserWarnMessage, where they are escaped.
	            	if(response.getStatusCode() == 200 )  {
	            		return response.getResponseBodyAsString();
	            	} else if(response.getStatusCode() == 404) {
	            		//TODO format user error message for UI
	            		throw new ResponseException("Der Vorgang konnte nicht gefunden werden : " + issueKey);
	            	} else {
	            		//TODO format user error message for UI
	            		throw new ResponseException("Wrong status code from jira got : " + response.getStatusCode());
	            	}
	              }
	            });
        
				if( result != null ) {
					return transformBody(body, result, context);
				} else {
					return generateUserWarnMessage("no issue found with " +  issueKey);
				}
		        
		    }catch (ResponseException | UnsupportedEncodingException ex) {
		    	logmessage(context, ex);
		    	return generateUserWarnMessage(ex.getMessage());
		    } catch (CredentialsRequiredException e) {
		    	return generateUserWarnMessage("no auth error");
			} finally {
				// Removing the properties here means they do not stay on the shared context after
				// this macro returns, whether it returns normally or through an exception.
				context.removeProperty("melvoto.j.in.c.jira.baseurl");
				context.removeProperty("melvoto.j.in.c.jira.issueKey");
			}
			
		} else {
			//TODO format user error message for UI
			return generateUserWarnMessage("No Application Link found");
		}
	}
	
	@Override
	public BodyType getBodyType() {
		return BodyType.RICH_TEXT;
	}
	
	@Override
	public OutputType getOutputType() {
		return OutputType.BLOCK;
	}
	
	private String transformBody(String body, String jiraJsonAsString, ConversionContext context) {
		
		// StringBuffer is used because Matcher.appendReplacement takes one here.
		StringBuffer result = new StringBuffer();
		JsonObject jiraJson = (new JsonParser()).parse(jiraJsonAsString).getAsJsonObject();
		
		JsonObject fieldsJson = jiraJson.get("fields").getAsJsonObject();
		JsonObject renderedFieldsJson = jiraJson.get("renderedFields").getAsJsonObject();
		JsonObject namesJson = jiraJson.get("names").getAsJsonObject();
		
		// first pass replaces field labels, second pass replaces field values
	    Matcher mLabel = JIRA_ISSUE_FIELD_LABEL_PATTERN.matcher(body);
	    // When no label tag matches, body is left as it was and result stays empty for the value
	    // pass.
	    boolean labelTranformed = false;
	    while (mLabel.find()) {
	    	labelTranformed = true;
    		// quoteReplacement stops a "$" or "\" in Jira data from being read as a group
    		// reference. For example, a label tag for summary with names {"summary":"Summary"}
    		// becomes "Summary".
    		String replacement = Matcher.quoteReplacement( lookupFieldLabel(mLabel.group(1), jiraJson, namesJson,context));
    		mLabel.appendReplacement(result, replacement);
	    }
	    if(labelTranformed) {
	    	mLabel.appendTail(result);
	    	body = result.toString();
	    	// The value pass builds its own output from the start of the new body, so the buffer
	    	// must be emptied here.
	    	result = new StringBuffer();
	    }
		
	    Matcher m = JIRA_ISSUE_FIELD_PATTERN.matcher(body);
		while (m.find()) {
				
			String replacement = Matcher.quoteReplacement( lookupFieldValue( m.group(1), jiraJson, fieldsJson, renderedFieldsJson,context));
			m.appendReplacement(result, replacement);
		}
		// appendTail always runs, so a body without value tags is returned as the label pass left
		// it.
		m.appendTail(result);
		
		
		return result.toString();
	}
	
	private String lookupFieldLabel(String fieldName,JsonObject jiraJson, JsonObject namesJson, ConversionContext context) {
		try {
			// A label name that is missing from "names" renders as an empty string.
			if(namesJson.has(fieldName) == false) {
				return "";
			}
			return escapeHtml(jiraJsonWalker.transformJsonElement(fieldName,context, namesJson.get(fieldName)));
		} catch (RuntimeException e) {
			logmessage(context, fieldName, jiraJson, e);
			return "";
		}
	}
	
	private String lookupFieldValue(String fieldName, JsonObject jiraJson, JsonObject fieldsJson, JsonObject renderedFieldsJson, ConversionContext context) {
		try {
			// renderedFields hold markup rendered by Jira and are inserted without escaping. A
			// JsonNull there falls through to the raw "fields" value.
			if(renderedFieldsJson.has(fieldName) && ! (renderedFieldsJson.get(fieldName) instanceof JsonNull) ){
				return  jiraJsonWalker.transformJsonElement(fieldName,context, renderedFieldsJson.get(fieldName));
			} else if(fieldsJson.has(fieldName) && ! (fieldsJson.get(fieldName) instanceof JsonNull) ) {
				return plainFieldValue(fieldName,context, fieldsJson.get(fieldName));
			} else  {
				// The last fallback is a top-level issue entry such as "key". If the name is
				// absent here, get returns null, and for any name other than key this ends in a
				// RuntimeException that is caught below, leaving the tag empty.
				return plainFieldValue(fieldName,context, jiraJson.get(fieldName));
			}
		} catch (RuntimeException e) {
			logmessage(context, fieldName, jiraJson, e);
			return "";
		}
	}
	
	// raw field values are plain text, only the issue key link is built as markup by the walker
	private String plainFieldValue(String fieldName, ConversionContext context, JsonElement jsonElement) {
		String value = jiraJsonWalker.transformJsonElement(fieldName, context, jsonElement);
		// The walker builds the key as link markup with escaped parts, so escaping it again would
		// show the tags as text.
		return "key".equals(fieldName) ? value : escapeHtml(value);
	}
	
	private void logmessage(ConversionContext context, Exception ex) {
		StringBuilder msg = new StringBuilder("Excepion within JiraIssueMacro Details Space : ")
		.append(context.getPageContext().getSpaceKey())
		.append(" Page: ")
		.append(context.getPageContext().getPageTitle())
		.append(" issueKey: ")
		.append(context.getProperty("melvoto.j.in.c.jira.issueKey"));
		// The stack trace is written only at debug level, but still through info.
		if(logger.isDebugEnabled()) {
			logger.info(msg.toString(),ex);
		} else {
			msg.append(" activate debug level to see more");
			logger.info(msg.toString());
		}
	}
	
	/**
	 * The full issue JSON is appended only at debug level.
	 */
	private void logmessage(ConversionContext context, String fieldName,JsonObject jiraJson, Exception e) {
		StringBuilder msg = new StringBuilder("Excepion within JiraIssueMacro Details Space : ")
		.append(context.getPageContext().getSpaceKey())
		.append(" Page: ")
		.append(context.getPageContext().getPageTitle())
		.append(" issueKey: ")
		.append(context.getProperty("melvoto.j.in.c.jira.issueKey"))
		.append(" fieldName: ")
		.append(fieldName);
		if(logger.isDebugEnabled()) {
			msg.append(" jira-json: ")
			.append(jiraJson);
			logger.info(msg.toString(),e);
		} else {
			msg.append(" activate debug level to see more");
			logger.info(msg.toString());
		}
	}
	
	/**
	 * Messages may contain the issue key or Jira status text, so the message is escaped before it
	 * goes inside the warning block.
	 */
	private String generateUserWarnMessage(String message) {
		StringBuilder sb = new StringBuilder();
		sb.append("<div class=\"confluence-information-macro confluence-information-macro-warning\">");
		sb.append(escapeHtml(message));
		sb.append("</div>");
		return sb.toString();
	}
	
	// messages may contain the user supplied issue key, so they are written as plain text
	private static String escapeHtml(String text) {
		// A null message stays null instead of becoming "null".
		if(text == null) {
			return null;
		}
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&#39;");
	}
	
}
