package com.atlassian.confluence.plugins.createcontent.api.contextproviders;

import com.atlassian.confluence.plugins.createcontent.TemplateRendererHelper;
import com.atlassian.plugin.web.ContextProvider;

import java.util.Map;

/** Stand-in for Confluence's AbstractBlueprintContextProvider: wraps the host's map in a BlueprintContext for the provider to fill. */
public abstract class AbstractBlueprintContextProvider implements ContextProvider {

	protected AbstractBlueprintContextProvider() {
	}

	protected AbstractBlueprintContextProvider(TemplateRendererHelper templateRendererHelper) {
	}

	protected abstract BlueprintContext updateBlueprintContext(BlueprintContext blueprintContext);

	@Override
	public Map<String, Object> getContextMap(Map<String, Object> context) {
		updateBlueprintContext(new BlueprintContext(context));
		return context;
	}
}
