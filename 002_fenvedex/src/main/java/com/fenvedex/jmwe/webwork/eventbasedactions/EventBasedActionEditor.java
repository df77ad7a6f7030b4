/*
 * Prepares the editor for an event-based action, building on the shared ActionEditor with this
 * type's storage service, list URL and type label "Event". doDefault picks the model, serializes
 * it to JSON for the editor, and returns the input view; doExecute stores nothing itself and only
 * redirects to the action list.
 */
package com.fenvedex.jmwe.webwork.eventbasedactions;

import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.sal.api.websudo.WebSudoRequired;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.fenvedex.admin.Constants;
import com.fenvedex.jmwe.actions.models.Event;
import com.fenvedex.jmwe.actions.models.EventBasedActionModel;
import com.fenvedex.jmwe.actions.services.EventBasedActionStorageService;
import com.fenvedex.jmwe.webwork.ActionEditor;

import java.util.Collections;

import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@WebSudoRequired
@SupportedMethods({ RequestMethod.GET, RequestMethod.POST })
public class EventBasedActionEditor extends ActionEditor<EventBasedActionStorageService> 
{

	private static final Logger log = LoggerFactory.getLogger(EventBasedActionEditor.class);

	private final EventBasedActionStorageService eventsActionService;
	
	public EventBasedActionEditor(final PluginLicenseManager licenseManager, PluginAccessor pluginAccessor, final EventBasedActionStorageService eventsActionService) 
	{
		super(licenseManager, pluginAccessor, eventsActionService);
		this.eventsActionService = eventsActionService;
	}

	@Override
	protected String doExecute() throws Exception 
	{
        setReturnUrl(getReturnActionListUrl());
        return getRedirect("not used");
	}

	public String doDefault() throws Exception 
	{
		EventBasedActionModel model = null;
		// A non-empty actionId loads an existing action, from the drafts when isDraft() is true
		// and from the saved actions otherwise.
		if (actionId != null && !actionId.isEmpty()) {
			if (isDraft()) model = eventsActionService.getDraftById(actionId);
			else model = eventsActionService.getById(actionId);
		}
		else {
			// With no id a fresh model is built whose event is the issue-transitioned one with
			// empty lists, so a new action starts from that event.
			model = new EventBasedActionModel(null, null, null, 
					Collections.emptyList(), 
					new Event(Constants.EVENT_ISSUE_TRANSITIONED_ID, Collections.emptyList(), Collections.emptyList(), Collections.emptyList()), 
					false, 
					Collections.emptyList(), 
					Collections.emptyList(), 
					null,
					null, 
					true,
					false,
					true);
		}
		// Jackson's ObjectMapper turns the model into the JSON string handed to the editor through
		// setExtensionJson.
		setExtensionJson(new ObjectMapper().writeValueAsString(model));
		return "input";
	}

	@Override
	public String getReturnActionListUrl() {
		return "/secure/JMWEEventBasedActions.jspa";
	}

	@Override
	public String getActionType() {
		return "Event";
	}
}
