/*
 * Backs the admin editor for shared actions. doDefault serializes the saved or draft action for
 * actionId, or a blank action, into the JSON the "input" view reads. doExecute does no saving of
 * its own and only redirects to the shared extensions list.
 */
package com.fenvedex.jmwe.webwork.sharedextensions;

import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.sal.api.websudo.WebSudoRequired;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.fenvedex.jmwe.actions.services.ActionManager;
import com.fenvedex.jmwe.sharedextensions.models.SharedActionModel;
import com.fenvedex.jmwe.sharedextensions.services.SharedActionStorageService;
import com.fenvedex.jmwe.webwork.ActionEditor;

import java.util.Collections;

import org.codehaus.jackson.map.ObjectMapper;

@WebSudoRequired
@SupportedMethods({ RequestMethod.GET, RequestMethod.POST })
public class SharedActionEditor extends ActionEditor<SharedActionStorageService> {

	private final SharedActionStorageService sharedActionService;
	private final ActionManager actionManager;
	
	public SharedActionEditor(PluginLicenseManager licenseManager, 
			PluginAccessor pluginAccessor,
			SharedActionStorageService sharedActionService,
			ActionManager actionManager) {
		
		super(licenseManager, pluginAccessor, sharedActionService);

		this.sharedActionService = sharedActionService;
		this.actionManager = actionManager;
	}
    
    @Override
    protected void doValidation() {
    	// Skips the inherited validation.
    }
	
	protected String doExecute() throws Exception {
		// Set first so the redirect targets the list page rather than the placeholder argument.
		setReturnUrl(getReturnActionListUrl());
		return getRedirect("not used");
	}

	public String doDefault() throws Exception {
		SharedActionModel action = null;
		// Only null counts as a new action here; any other id, even an empty one, goes to the
		// lookup.
		if (actionId != null) {
			
			if (isDraft()) {
				// When no action has this id, the Optional is empty and the view receives the JSON
				// literal null.
				action = sharedActionService.findDraftById(actionId).orElse(null);
			} else {
				action = sharedActionService.findById(actionId).orElse(null);
			}
		} else {
			action = new SharedActionModel(
					null,
					"",
					"",
					Collections.emptyList(),
					true, 
					Collections.emptyMap());
		}

		ObjectMapper jacksonMapper = new ObjectMapper();
		this.setExtensionJson(jacksonMapper.writeValueAsString(action));
		return "input";
	}

	@Override
	public String getReturnActionListUrl() {
		return "/secure/JMWESharedExtensions.jspa";
	}

	@Override
	public String getActionType() {
		return "Shared";
	}
	
}
