/*
 * Builds the storage-format body for a blueprint page that lays out a Jira issue creation form.
 * updateBlueprintContext reads the project key and issue type from the blueprint context and asks
 * the JiraInfoService for the create metadata of that pair. It then writes one table row per
 * metadata field, plus a closing button-bar row, into the "content" entry. The service comes from
 * the two-argument constructor or from setJiraInfoService; with the no-argument constructor the
 * setter must run before the first update.
 */
package com.melvoto.j.in.c.blueprint;

import com.melvoto.j.in.c.macro.create.service.JiraCallException;
import com.melvoto.j.in.c.macro.create.service.JiraInfoService;
import com.atlassian.confluence.plugins.createcontent.TemplateRendererHelper;
import com.atlassian.confluence.plugins.createcontent.api.contextproviders.AbstractBlueprintContextProvider;
import com.atlassian.confluence.plugins.createcontent.api.contextproviders.BlueprintContext;
import com.atlassian.plugin.web.ContextProvider;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BlueprintContextProvider extends AbstractBlueprintContextProvider implements ContextProvider {
    private static final Logger logger = LoggerFactory.getLogger(BlueprintContextProvider.class);
    /**
     * Set by the two-argument constructor or by the setter; stays null after the no-argument
     * constructor until setJiraInfoService is called.
     */
    private JiraInfoService jiraInfoService;

    public BlueprintContextProvider() {
        super();
    }

    public BlueprintContextProvider(TemplateRendererHelper templateRendererHelper, JiraInfoService jiraInfoService) {
        super(templateRendererHelper);
        this.jiraInfoService = jiraInfoService;
    }

    @Override
    protected BlueprintContext updateBlueprintContext(BlueprintContext blueprintContext) {
        String projectkey = null;
        String issuetypeId = null;
        Object projectKeyObject = blueprintContext.get("projectkey");
        if (projectKeyObject != null) {
            projectkey = projectKeyObject.toString();
        }
        Object issuetypeObject = blueprintContext.get("issuetype");
        if (issuetypeObject != null) {
            issuetypeId = issuetypeObject.toString();
        }
        StringBuilder sb = new StringBuilder();
        // Both values are needed for the metadata call; if either key is absent, the context is
        // returned untouched and no "content" entry is written at all.
        if(projectkey == null || issuetypeId == null){
            return blueprintContext;
        }
        try {
            JsonObject createMetadata = jiraInfoService.getCreateMetadata(projectkey, issuetypeId);
            // Each top-level key of the metadata becomes one row: a label macro in the header cell
            // and an input macro in the data cell, both given the key as their fieldName
            // parameter. For example, key "summary" yields two macros with fieldName summary.
            for (Map.Entry<String, JsonElement> entry : createMetadata.entrySet()) {
                String fieldIdentifier = entry.getKey();
                sb.append("<tr><th>");
                sb.append("<ac:structured-macro ac:name=\"jinc-issue-field-label\" ac:schema-version=\"1\"><ac:parameter ac:name=\"fieldName\">").append(fieldIdentifier).append("</ac:parameter></ac:structured-macro>");
                sb.append("</th><td>");
                sb.append("<ac:structured-macro ac:name=\"jinc-issue-field\" ac:schema-version=\"1\"><ac:parameter ac:name=\"fieldName\">").append(fieldIdentifier).append("</ac:parameter></ac:structured-macro>");
                sb.append("</td></tr>");
            }
            // The final row leaves the header cell empty and puts the button-bar macro in the data
            // cell.
            sb.append("<tr><th></th><td>");
            sb.append("<ac:structured-macro ac:name=\"jinc-issue-create-buttonbar\" ac:schema-version=\"1\" />");
            sb.append("</td></tr>");
            blueprintContext.put("content", sb.toString());
        }catch (JiraCallException e) {
            logger.error("exception while calling jira for projectkey: "+projectkey+" / issueId: "+issuetypeId, e);
            blueprintContext.put("content", "");
        }catch (RuntimeException e) {
            logger.error("runtime exception while computing the jira json for projectkey: "+projectkey+" / issueId: "+issuetypeId, e);
            blueprintContext.put("content", "");
        }
        return blueprintContext;
    }

    public void setJiraInfoService(JiraInfoService jiraInfoService) {
        this.jiraInfoService = jiraInfoService;
    }

}
