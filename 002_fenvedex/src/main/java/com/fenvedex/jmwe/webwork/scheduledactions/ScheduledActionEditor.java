/*
 * Backs the admin editor for scheduled actions. doDefault loads the saved or draft action for
 * actionId, or builds a blank one, and hands it to the "input" view as JSON. doExecute rereads the
 * saved action and, if it is enabled, creates its cron job schedule before redirecting to the list
 * page.
 */
package com.fenvedex.jmwe.webwork.scheduledactions;

import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.sal.api.websudo.WebSudoRequired;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.fenvedex.jmwe.Constants;
import com.fenvedex.jmwe.actions.models.ScheduledActionModel;
import com.fenvedex.jmwe.actions.scheduler.ScheduledActionJobManager;
import com.fenvedex.jmwe.actions.services.ScheduledActionStorageService;
import com.fenvedex.jmwe.webwork.ActionEditor;

import java.util.Collections;

import org.codehaus.jackson.map.ObjectMapper;

@WebSudoRequired
@SupportedMethods({ RequestMethod.GET, RequestMethod.POST })
public class ScheduledActionEditor extends ActionEditor<ScheduledActionStorageService> {

	private final ScheduledActionStorageService scheduledActionService;
	private final ScheduledActionJobManager scheduledActionJobManager;

	public ScheduledActionEditor(PluginLicenseManager licenseManager, 
			PluginAccessor pluginAccessor,
			ScheduledActionStorageService scheduledActionService,
			ScheduledActionJobManager scheduledActionJobManager) {
		
		super(licenseManager, pluginAccessor, scheduledActionService);

		this.scheduledActionService = scheduledActionService;
		this.scheduledActionJobManager = scheduledActionJobManager;
	}

	protected String doExecute() throws Exception {
		ScheduledActionModel scheduledActionTO = scheduledActionService.getById(this.actionId);
		// A disabled action gets no schedule call here, and the request goes straight to the
		// redirect.
		if (scheduledActionTO.isEnabled()) {
			scheduledActionJobManager.createActionCronJobSchedule(this.actionId);
		}
		// Set before getRedirect so the browser returns to the list page; the argument is only a
		// fallback.
		setReturnUrl(getReturnActionListUrl());
		return getRedirect("not used");
	}

	public String doDefault() throws Exception {
		ScheduledActionModel model;
		// A null or empty id means a new action.
		if (actionId != null && !actionId.isEmpty()) {
			if (isDraft()) {
				model = scheduledActionService.getDraftById(actionId);
			} else {
				model = scheduledActionService.getById(actionId);
			}
		} else {
			// The cron expression "0 0 * * *" fires daily at minute 0 of hour 0, which matches the
			// label beside it.
			model = new ScheduledActionModel(null, null, null, Collections.emptyList(), true, "", Constants.SCHEDULED_ACTION_DEFAULT_MAX_ISSUES, null, "Every day at 0:0", "0 0 * * *", false, true);
		}

		ObjectMapper jacksonMapper = new ObjectMapper();
		this.setExtensionJson(jacksonMapper.writeValueAsString(model));
		return "input";
	}

	@Override
	public String getReturnActionListUrl() {
		return "/secure/JMWEScheduledActions.jspa";
	}

	@Override
	public String getActionType() {
		return "Scheduled";
	}
}
