/*
 * Renders a Confluence macro that wraps its rich-text body in a Jira issue creation form. execute
 * delegates to toCreateIssue, which picks a template by whether the conversion context carries the
 * "jinc.fieldmacro.attached" property. When it does, the create metadata for the projectKey and
 * issueTypeId parameters is fetched. transformBody then replaces label tags and field tags in the
 * body through lookupFieldLabel and lookupFieldValue, which hand each field's JSON to the shared
 * JsonWalker, and the metadata also goes to the template as JSON. A failed Jira call is logged
 * under a generated id that logError returns, so the rendered warning can cite it.
 */
package com.melvoto.j.in.c.macro.create;

import com.melvoto.j.in.c.macro.RestMessages;
import com.melvoto.j.in.c.macro.create.service.JiraCallException;
import com.melvoto.j.in.c.macro.create.service.JiraInfoService;
import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.license.LicenseService;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.extras.api.Product;
import com.atlassian.extras.api.ProductLicense;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.google.gson.JsonObject;

import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JiraIssueMacro implements Macro {

    private static final Logger logger = LoggerFactory.getLogger(JiraIssueMacro.class);
    /**
     * Group 1 captures the field identifier between the tags, made of word characters only;
     * attributes on the opening tag are skipped by [^>]*. For example, <j-in-c-issue-field
     * class="a">summary</j-in-c-issue-field> yields "summary".
     */
    static Pattern JIRA_ISSUE_FIELD_PATTERN = Pattern.compile("<j-in-c-issue-field[^>]*>([\\w_\\d]+)</j-in-c-issue-field>");
    /**
     * Same shape as the field pattern, but for the label tag; transformBody applies this one
     * before the field pattern.
     */
    static Pattern JIRA_ISSUE_FIELD_LABEL_PATTERN = Pattern.compile("<j-in-c-issue-fieldlabel[^>]*>([\\w_\\d]+)</j-in-c-issue-fieldlabel>");
    /**
     * One walker is created per macro instance and reused for every field and label lookup.
     */
    private JsonWalker jiraJsonWalker;
    private JiraInfoService jiraInfoService;
    private PluginLicenseManager pluginLicenseManager;
    LicenseService licenseService;

    public JiraIssueMacro(JiraInfoService jiraInfoService, PluginLicenseManager pluginLicenseManager,
            LicenseService licenseService) {
        super();
        this.jiraInfoService = jiraInfoService;
        this.pluginLicenseManager = pluginLicenseManager;
        this.licenseService = licenseService;
        this.jiraJsonWalker = new JsonWalker();

    }

    @Override
    public String execute(Map<String, String> parameters, String body, ConversionContext context)
            throws MacroExecutionException {
        return toCreateIssue(parameters, body, context);
    }

    /**
     * create the page content. with a jira form
     *
     * @param parameters
     *            including project and issuetype
     * @param body
     *            containing the formtags, like summary or textfield
     */
    private String toCreateIssue(Map<String, String> parameters, String body, ConversionContext context) {
        Map<String, Object> velocityContext = MacroUtils.defaultVelocityContext();
        // A fresh random id is generated on every execution and handed to whichever template
        // renders.
        velocityContext.put("formUUID", UUID.randomUUID().toString());
        velocityContext.put("projectKey", parameters.get("projectKey"));
        velocityContext.put("issueTypeId", parameters.get("issueTypeId"));
        // The property is removed as soon as it is seen, so it selects the form wrapper only once.
        // A later execution with the same context renders the plain template unless the property
        // is set again.
        if (context.hasProperty("jinc.fieldmacro.attached")) {
            context.removeProperty("jinc.fieldmacro.attached");
            try {
                // Only JiraCallException is caught around this block; a RuntimeException thrown by
                // the metadata call propagates out of execute.
                JsonObject createMetadata = jiraInfoService.getCreateMetadata(parameters.get("projectKey"), parameters.get("issueTypeId"));
                body = transformBody(body, createMetadata, context);
                velocityContext.put("issueJson", createMetadata.toString());
            } catch (JiraCallException e) {
                // The warning message embeds the id returned by logError, so the log entry can be
                // matched to what the page shows.
                String logUUID = logError(context, velocityContext, e);
                velocityContext.put("title", RestMessages.getString("JiraIssueMacro.jira.not.avaialable.title"));
                velocityContext.put("message", RestMessages.getString("JiraIssueMacro.jira.not.avaialable.message", logUUID));
                return VelocityUtils.getRenderedTemplate("templates/melvoto/j/in/c/showWarningMacro.vm", velocityContext);
            }
            velocityContext.put("body", body);
            return VelocityUtils.getRenderedTemplate("templates/melvoto/j/in/c/createIssueFormWrapper.vm", velocityContext);
        } else {
            velocityContext.put("body", body);
            return VelocityUtils.getRenderedTemplate("templates/melvoto/j/in/c/createIssue.vm", velocityContext);
        }
    }

    public String getLicenseNoAvailable() {
        return RestMessages.getString("JiraIssueMacro.license.no.1");
    }

    /**
     * Builds the error text by interleaving localized fragments with license details; the set of
     * fragments depends on the error kind. The Confluence product license is retrieved up front,
     * even for error kinds that don't use it. The license must carry an error, and a kind outside
     * the four handled ones yields an empty string.
     */
    public String getLicenseErrorMessage(PluginLicense license) {
        ProductLicense productLicense = licenseService.retrieve(Product.CONFLUENCE).get();
        StringBuilder sb = new StringBuilder();
        switch (license.getError().get()) {
        case EXPIRED:
            sb.append(RestMessages.getString("JiraIssueMacro.license.expired.1"));
            sb.append(license.getPluginName());
            sb.append(RestMessages.getString("JiraIssueMacro.license.expired.2"));
            break;
        case TYPE_MISMATCH:
            sb.append(RestMessages.getString("JiraIssueMacro.license.typeMismatch.1"));
            sb.append(license.getPluginName());
            sb.append(RestMessages.getString("JiraIssueMacro.license.typeMismatch.2"));
            sb.append(license.getLicenseType().name());
            sb.append(RestMessages.getString("JiraIssueMacro.license.typeMismatch.3"));
            sb.append(productLicense.getProduct().getName());
            sb.append(RestMessages.getString("JiraIssueMacro.license.typeMismatch.4"));
            sb.append(productLicense.getLicenseType().name());
            sb.append(RestMessages.getString("JiraIssueMacro.license.typeMismatch.5"));
            sb.append(license.getPluginName());
            sb.append(RestMessages.getString("JiraIssueMacro.license.typeMismatch.6"));
            break;
        case USER_MISMATCH:
            sb.append(RestMessages.getString("JiraIssueMacro.license.userMismatch.1"));
            sb.append(license.getPluginName());
            sb.append(RestMessages.getString("JiraIssueMacro.license.userMismatch.2"));
            // The plugin's user limit is inserted here, and the Confluence user limit appears
            // twice below, each time between separate fragments.
            sb.append(license.getMaximumNumberOfUsers().get());
            sb.append(RestMessages.getString("JiraIssueMacro.license.userMismatch.3"));
            sb.append(productLicense.getProduct().getName());
            sb.append(RestMessages.getString("JiraIssueMacro.license.userMismatch.4"));
            sb.append(productLicense.getMaximumNumberOfUsers());
            sb.append(RestMessages.getString("JiraIssueMacro.license.userMismatch.5"));
            sb.append(license.getPluginName());
            sb.append(RestMessages.getString("JiraIssueMacro.license.userMismatch.6"));
            sb.append(productLicense.getMaximumNumberOfUsers());
            sb.append(RestMessages.getString("JiraIssueMacro.license.userMismatch.7"));
            break;
        case VERSION_MISMATCH:
            sb.append(RestMessages.getString("JiraIssueMacro.license.versionMismatch.1"));
            sb.append(license.getPluginName());
            sb.append(RestMessages.getString("JiraIssueMacro.license.versionMismatch.2"));
            sb.append(license.getPluginName());
            sb.append(RestMessages.getString("JiraIssueMacro.license.versionMismatch.3"));
            break;
        default:
            break;
        }
        return sb.toString();
    }

    /**
     * replace the issue field label and issue field elements in the body of the macro with the data from jira
     */
    private String transformBody(String body, JsonObject createMetadataJson, ConversionContext context) {
        // One buffer serves both passes; it is replaced after the label pass so that the field
        // pass does not append onto the label output.
        StringBuffer result = new StringBuffer();
        Matcher mLabel = JIRA_ISSUE_FIELD_LABEL_PATTERN.matcher(body);
        boolean labelTranformed = false;
        // Each match is replaced in place by the rendered label. quoteReplacement stops any $ or \
        // in the rendered HTML from being read as a group reference by appendReplacement.
        while (mLabel.find()) {
            labelTranformed = true; 
            String replacement = Matcher.quoteReplacement(lookupFieldLabel(mLabel.group(1), createMetadataJson, context));
            mLabel.appendReplacement(result, replacement);
        }
        // When no label matched, result is still empty and body is kept as it was, so the field
        // pass below starts from the original text.
        if(labelTranformed){
            mLabel.appendTail(result);
            body = result.toString();
            result = new StringBuffer();
        }
        // Field tags are resolved after labels, over the whole body. Text between matches is
        // copied unchanged by appendReplacement and appendTail.
        Matcher m = JIRA_ISSUE_FIELD_PATTERN.matcher(body);
        while (m.find()) {
            String replacement = Matcher.quoteReplacement(lookupFieldValue(m.group(1), createMetadataJson, context));
            m.appendReplacement(result, replacement);
        }
        m.appendTail(result);
        return result.toString();
    }

    /**
     * get the input field of a jira issue form
     * 
     * @param fieldName
     *            field identifier in the jira-json createMetadataJson
     * @param createMetadataJson
     *            jiraJson containing all fields for a issueType
     * @param context
     *            confluence add-on context
     * @return html input form field for the fieldName or empty string
     */
    private String lookupFieldValue(String fieldName, JsonObject createMetadataJson, ConversionContext context) {
        try {
            // A field id absent from the metadata is replaced with nothing, so its tag disappears
            // from the output.
            if (!createMetadataJson.has(fieldName)) {
                // not mapable
                return "";
            }
            return jiraJsonWalker.transformFieldJsonElement(fieldName, createMetadataJson.get(fieldName), context);
        } catch (RuntimeException e) {
            logmessage(context, fieldName, createMetadataJson, e);
        }
        return "";
    }

    /**
     * get the input field description / label of a jira issue form
     * 
     * @param fieldName
     *            field identifier in the jira-json createMetadataJson
     * @param createMetadataJson
     *            jiraJson containing all fields for a issueType
     * @param context
     *            confluence add-on context
     * @return html label for the fieldName or empty string
     */
    private String lookupFieldLabel(String fieldName, JsonObject createMetadataJson, ConversionContext context) {
        try {
            // Same contract as lookupFieldValue, but the label template is rendered instead of the
            // input template.
            if (!createMetadataJson.has(fieldName)) {
                // not mapable
                return "";
            }
            return jiraJsonWalker.transformLabelJsonElement(fieldName, createMetadataJson.get(fieldName), context);
        } catch (RuntimeException e) {
            logmessage(context, fieldName, createMetadataJson, e);
        }
        return "";
    }

    /**
     * body with confluence macros.
     */
    @Override
    public BodyType getBodyType() {
        return BodyType.RICH_TEXT;
    }

    /**
     * block output
     */
    @Override
    public OutputType getOutputType() {
        return OutputType.BLOCK;
    }

    /**
     * log an error message
     * 
     * @return identifier in the log
     */
    private String logError(ConversionContext context, Map<String, Object> velocityContext, Exception e) {
        // The id ties the log line to the message shown on the page, and it is returned whether or
        // not debug logging is on.
        UUID uuid = UUID.randomUUID();
        StringBuilder sb = new StringBuilder("Excepion within JiraIssueCreate Macro Space : ");
        sb.append(context.getPageContext().getSpaceKey());
        sb.append(" Page: '");
        sb.append(context.getPageContext().getPageTitle());
        sb.append("' j.in.c config ProjectKey: '");
        sb.append(velocityContext.get("projectKey"));
        sb.append("' , TssueType: '");
        sb.append(velocityContext.get("issueTypeId"));
        sb.append("'");
        sb.append(" id: ");
        sb.append(uuid);
        // The stack trace is logged only when debug is enabled; otherwise the line ends with a
        // hint to raise the level. The entry is written at warn in both cases.
        if (logger.isDebugEnabled()) {
            logger.warn(sb.toString(), e);
        } else {
            sb.append(" activate debug level to see more");
            logger.warn(sb.toString());
        }
        return uuid.toString();
    }

    private void logmessage(ConversionContext context, String fieldName, JsonObject jiraJson, Exception e) {
        StringBuilder sb = new StringBuilder("Excepion within JiraIssueCreate Macro Space : ");
        sb.append(context.getPageContext().getSpaceKey());
        sb.append(" Page: ");
        sb.append(context.getPageContext().getPageTitle());
        sb.append(" issueKey: ");
        // The issue key is read from a conversion-context property and prints as null when that
        // property is unset.
        sb.append(context.getProperty("melvoto.j.in.c.jira.issueKey"));
        sb.append(" fieldName: ");
        sb.append(fieldName);
        // The full metadata JSON and the stack trace are added only at debug level; otherwise the
        // info line carries just the page, key and field.
        if (logger.isDebugEnabled()) {
            sb.append(" jira-json: ");
            sb.append(jiraJson);
            logger.info(sb.toString(), e);
        } else {
            sb.append(" activate debug level to see more");
            logger.info(sb.toString());
        }
    }

}
