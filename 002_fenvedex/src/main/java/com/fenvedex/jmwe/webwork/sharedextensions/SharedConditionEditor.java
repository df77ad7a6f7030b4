/*
 * Backs the admin editor for shared workflow conditions. doDefault looks up the condition for the
 * bound conditionId, or builds a blank one, and stores it as JSON for the "input" view, while
 * doExecute only redirects to the shared extensions list. For the picker,
 * getWorkflowModuleDescriptors narrows the active condition module descriptors to enabled,
 * non-unique ones whose complete key passes isAllowedModule, and getWorkflowModuleDescriptorsJson
 * serializes them. getFilteredOutAppsJson reports the names of plugins whose conditions fail the
 * key test.
 */
package com.fenvedex.jmwe.webwork.sharedextensions;

import com.atlassian.jira.plugin.workflow.WorkflowConditionModuleDescriptor;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.sal.api.websudo.WebSudoRequired;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.fenvedex.jmwe.sharedextensions.models.ExtensionDescriptorModel;
import com.fenvedex.jmwe.sharedextensions.models.SharedConditionModel;
import com.fenvedex.jmwe.sharedextensions.services.SharedConditionStorageService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.codehaus.jackson.map.ObjectMapper;

@WebSudoRequired
@SupportedMethods({ RequestMethod.GET, RequestMethod.POST })
public class SharedConditionEditor extends JiraWebActionSupport {

	// Set by doDefault and read back by the view through getExtensionJson.
	private String extensionJson;
	// Bound from the request through setConditionId; null means a new condition.
	private Integer conditionId;

    private final PluginLicenseManager licenseManager;
    private final PluginAccessor pluginAccessor;
    private final SharedConditionStorageService sharedConditionsStorageService;

    public SharedConditionEditor(PluginLicenseManager licenseManager, 
			PluginAccessor pluginAccessor,
			SharedConditionStorageService sharedConditionStorageService) {
		
    	this.licenseManager = licenseManager;
    	this.pluginAccessor = pluginAccessor;
		this.sharedConditionsStorageService = sharedConditionStorageService;
	}

	public String getSEN() {
		if (this.licenseManager.getLicense().isDefined()) {
			return this.licenseManager.getLicense().get().getSupportEntitlementNumber().getOrElse((String) null);
		}
		return null;
	}
    
    public List<WorkflowConditionModuleDescriptor> getWorkflowModuleDescriptors() throws PluginParseException {
        
    	List<WorkflowConditionModuleDescriptor> moduleDescriptors = new ArrayList<>(pluginAccessor.getActiveModuleDescriptorsByClass(WorkflowConditionModuleDescriptor.class));
    	
    	// A descriptor is kept only if all three hold: an allowed key prefix, enabled, and not
    	// unique.
    	moduleDescriptors = moduleDescriptors.stream()
			    	.filter(moduleDescriptor -> isAllowedModule(moduleDescriptor.getCompleteKey()) && moduleDescriptor.isEnabled() && !moduleDescriptor.isUnique())
			    	.collect(Collectors.toList());
    	
    	// Sorts by the natural ordering that the descriptor type defines.
    	Collections.sort(moduleDescriptors);
        return moduleDescriptors;
    }

    public String getWorkflowModuleDescriptorsJson() throws IOException {
    	// Converts each kept descriptor with ExtensionDescriptorModel.from and writes a
    	// pretty-printed JSON array, which is empty when nothing passes the filter.
    	List<ExtensionDescriptorModel> models = getWorkflowModuleDescriptors().stream()
						    			.map(ExtensionDescriptorModel::from)
						    			.collect(Collectors.toList());
		
		return new ObjectMapper().writerWithDefaultPrettyPrinter().writeValueAsString(models);
    }
    
    // Plain prefix test: "com.atlassian.jira:x" passes, "org.example:x" does not.
    public boolean isAllowedModule(String completeModuleKey) {
    	return completeModuleKey.startsWith("com.fenvedex") || completeModuleKey.startsWith("com.atlassian");
    }
    
    public String getFilteredOutAppsJson() throws PluginParseException, IOException {
    	List<WorkflowConditionModuleDescriptor> moduleDescriptors = new ArrayList<>(pluginAccessor.getActiveModuleDescriptorsByClass(WorkflowConditionModuleDescriptor.class));

    	// Unlike getWorkflowModuleDescriptors, only the key test applies here, so enabled state
    	// and uniqueness do not matter.
    	Set<String> filtered = moduleDescriptors.stream()
				    			.filter(moduleDescriptor -> !isAllowedModule(moduleDescriptor.getCompleteKey()))
				    			.map(moduleDescriptor -> moduleDescriptor.getPlugin().getName())
				    			.collect(Collectors.toSet());
		
    	// The names were collected into a set, so a plugin with several rejected conditions is
    	// listed once.
    	return new ObjectMapper().writerWithDefaultPrettyPrinter().writeValueAsString(filtered);
    }
	
	protected String doExecute() throws Exception {
		// Set first so the redirect targets the list page, not the placeholder.
		setReturnUrl(getReturnActionListUrl());
		return getRedirect("not used");
	}

	public String doDefault() throws Exception {
		SharedConditionModel condition = null;
		if (conditionId != null) {
			// An unknown id leaves condition null, and the view then receives the JSON literal
			// null.
			condition = sharedConditionsStorageService.findById(conditionId).orElse(null);
		} else {
			condition = new SharedConditionModel(
					null,
					"",
					"",
					true,
					null,
					Collections.emptyList(), false,
					Collections.emptyMap());
		}

		ObjectMapper jacksonMapper = new ObjectMapper();
		this.setExtensionJson(jacksonMapper.writeValueAsString(condition));
		return "input";
	}

	public String getReturnActionListUrl() {
		return "/secure/JMWESharedExtensions.jspa";
	}

	public String getActionType() {
		return "Shared";
	}
	
	public String getExtensionJson() {
		return extensionJson;
	}
	
	public void setExtensionJson(String extensionJson) {
		this.extensionJson = extensionJson;
	}

	public Integer getConditionId() {
		return conditionId;
	}

	public void setConditionId(Integer conditionId) {
		this.conditionId = conditionId;
	}
}
