/*
 * Backs the admin editor for shared workflow validators. doDefault fetches the validator for the
 * bound validatorId, or builds an empty one, and keeps its JSON for the "input" view; doExecute
 * saves nothing and redirects to the shared extensions list. The picker data comes from the active
 * validator module descriptors. getWorkflowModuleDescriptors keeps the enabled, non-unique ones
 * with an allowed key and sorts them, getWorkflowModuleDescriptorsJson serializes that list, and
 * getFilteredOutAppsJson names the plugins whose validators were rejected by key.
 */
package com.fenvedex.jmwe.webwork.sharedextensions;

import com.atlassian.jira.plugin.workflow.WorkflowValidatorModuleDescriptor;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.sal.api.websudo.WebSudoRequired;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.fenvedex.jmwe.sharedextensions.models.ExtensionDescriptorModel;
import com.fenvedex.jmwe.sharedextensions.models.SharedValidatorModel;
import com.fenvedex.jmwe.sharedextensions.services.SharedValidatorStorageService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.codehaus.jackson.map.ObjectMapper;

@WebSudoRequired
@SupportedMethods({ RequestMethod.GET, RequestMethod.POST })
public class SharedValidatorEditor extends JiraWebActionSupport {

	// Filled by doDefault and read by the view via getExtensionJson.
	private String extensionJson;
	// Bound from the request through setValidatorId; null selects a new validator.
	private Integer validatorId;

    private final PluginLicenseManager licenseManager;
    private final PluginAccessor pluginAccessor;
    private final SharedValidatorStorageService sharedValidatorsStorageService;

    public SharedValidatorEditor(PluginLicenseManager licenseManager, 
			PluginAccessor pluginAccessor,
			SharedValidatorStorageService sharedValidatorStorageService) {
		
    	this.licenseManager = licenseManager;
    	this.pluginAccessor = pluginAccessor;
		this.sharedValidatorsStorageService = sharedValidatorStorageService;
	}

	public String getSEN() {
		if (this.licenseManager.getLicense().isDefined()) {
			return this.licenseManager.getLicense().get().getSupportEntitlementNumber().getOrElse((String) null);
		}
		return null;
	}
    
    public List<WorkflowValidatorModuleDescriptor> getWorkflowModuleDescriptors() throws PluginParseException {
        
    	List<WorkflowValidatorModuleDescriptor> moduleDescriptors = new ArrayList<>(pluginAccessor.getActiveModuleDescriptorsByClass(WorkflowValidatorModuleDescriptor.class));
    	
    	// A descriptor survives only when its key passes isAllowedModule, it is enabled, and it is
    	// not unique.
    	moduleDescriptors = moduleDescriptors.stream()
			    	.filter(moduleDescriptor -> isAllowedModule(moduleDescriptor.getCompleteKey()) && moduleDescriptor.isEnabled() && !moduleDescriptor.isUnique())
			    	.collect(Collectors.toList());
    	
    	// The natural ordering of the descriptor type decides the order the picker shows.
    	Collections.sort(moduleDescriptors);
        return moduleDescriptors;
    }
    
    public boolean isAllowedModule(String completeModuleKey) {
    	// Prefix match only: "com.fenvedex.jmwe:x" is allowed, "org.example:x" is not.
    	return completeModuleKey.startsWith("com.fenvedex") || completeModuleKey.startsWith("com.atlassian");
    }

    public String getWorkflowModuleDescriptorsJson() throws IOException {
    	// Each kept descriptor becomes an ExtensionDescriptorModel, and the result is an indented
    	// JSON array that is empty when nothing passes.
    	List<ExtensionDescriptorModel> models = getWorkflowModuleDescriptors().stream()
						    			.map(ExtensionDescriptorModel::from)
						    			.collect(Collectors.toList());
		
		return new ObjectMapper().writerWithDefaultPrettyPrinter().writeValueAsString(models);
    }
    
    public String getFilteredOutAppsJson() throws PluginParseException, IOException {
    	List<WorkflowValidatorModuleDescriptor> moduleDescriptors = new ArrayList<>(pluginAccessor.getActiveModuleDescriptorsByClass(WorkflowValidatorModuleDescriptor.class));

    	// Only the key test is applied, and the set removes duplicate plugin names when one plugin
    	// has several rejected validators.
    	Set<String> filtered = moduleDescriptors.stream()
				    			.filter(moduleDescriptor -> !isAllowedModule(moduleDescriptor.getCompleteKey()))
				    			.map(moduleDescriptor -> moduleDescriptor.getPlugin().getName())
				    			.collect(Collectors.toSet());
		
    	return new ObjectMapper().writerWithDefaultPrettyPrinter().writeValueAsString(filtered);
    }

	protected String doExecute() throws Exception {
		// Set before getRedirect so the browser lands on the list page.
		setReturnUrl(getReturnActionListUrl());
		return getRedirect("not used");
	}

	public String doDefault() throws Exception {
		SharedValidatorModel validator = null;
		if (validatorId != null) {
			// If no validator has this id, the view gets the JSON literal null.
			validator = sharedValidatorsStorageService.findById(validatorId).orElse(null);
		} else {
			validator = new SharedValidatorModel(
					null,
					"",
					"",
					true,
					null,
					Collections.emptyList(),
					Collections.emptyMap());
		}

		ObjectMapper jacksonMapper = new ObjectMapper();
		this.setExtensionJson(jacksonMapper.writeValueAsString(validator));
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

	public Integer getValidatorId() {
		return validatorId;
	}

	public void setValidatorId(Integer validatorId) {
		this.validatorId = validatorId;
	}
}
