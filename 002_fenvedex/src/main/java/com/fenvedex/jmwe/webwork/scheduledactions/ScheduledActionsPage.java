/*
 * Renders the scheduled actions list page for administrators and accepts GET only. The view pulls
 * the stored actions from getActionList and the support entitlement number from getSEN. For each
 * action it also calls getNextRun, which asks the scheduler for the next fire time of a schedule
 * string and formats it in the logged-in user's time zone and locale.
 */
package com.fenvedex.jmwe.webwork.scheduledactions;

import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.timezone.TimeZoneManager;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.atlassian.sal.api.websudo.WebSudoRequired;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.SchedulerServiceException;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.fenvedex.jmwe.actions.ScheduledActionUtil;
import com.fenvedex.jmwe.actions.models.ScheduledActionModel;
import com.fenvedex.jmwe.actions.services.ScheduledActionStorageService;

import java.time.format.DateTimeFormatter;
import java.util.List;

@WebSudoRequired
@SupportedMethods({ RequestMethod.GET })
public class ScheduledActionsPage extends JiraWebActionSupport {
    private final PluginLicenseManager licenseManager;
    private final ScheduledActionStorageService scheduledActionService;
    private final SchedulerService schedulerService;
    private final TimeZoneManager timeZoneManager;
    private final JiraAuthenticationContext jiraAuthenticationContext;
    
	public ScheduledActionsPage(
			PluginLicenseManager licenseManager,
			ScheduledActionStorageService scheduledActionService,
			SchedulerService schedulerService,
			TimeZoneManager timeZoneManager,
			JiraAuthenticationContext jiraAuthenticationContext) {
		this.licenseManager = licenseManager;
		this.scheduledActionService = scheduledActionService;
		this.schedulerService = schedulerService;
		this.timeZoneManager = timeZoneManager;
		this.jiraAuthenticationContext = jiraAuthenticationContext;
	}

	protected String doExecute() throws Exception {
		return "success";
	}

	// Returns the support entitlement number, or null when there is no license or the license
	// carries none.
	public String getSEN() {
		if (this.licenseManager.getLicense().isDefined()) {
			return this.licenseManager.getLicense().get().getSupportEntitlementNumber().getOrElse((String) null);
		}
		return null;
	}
	
	public List<ScheduledActionModel> getActionList() {
		return this.scheduledActionService.listAll();
	}
	
	@SuppressWarnings("deprecation")
	public String getNextRun(String schedule, String name) {
		try {
			// Converts the next run to an instant, moves it into the user's zone, then formats it.
			// The pattern prints the weekday, month, day, year and time, then the numeric offset
			// after "GMT" and the full zone name in the user's locale.
			return ScheduledActionUtil
							.getNextRun(schedule, schedulerService)
							.toInstant()
							.atZone(timeZoneManager.getLoggedInUserTimeZone().toZoneId())
							.format(DateTimeFormatter.ofPattern("E MMM dd yyyy HH:mm:ss 'GMT'Z (zzzz)", jiraAuthenticationContext.getLocale()));
		} catch(SchedulerServiceException e) {
			log.error("Error in getting the next run for the scheduled action " + name, e.getCause());
		}
		return null;
	}
}
