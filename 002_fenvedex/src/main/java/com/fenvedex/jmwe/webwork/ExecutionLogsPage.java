/*
 * Backs an admin page on plugin execution logs, behind web sudo and limited to GET. doExecute
 * always renders the success view, and the view then pulls its data through the getters: daily
 * aggregates from the logging service, a converter from user keys to display names, and the
 * support entitlement number.
 */
package com.fenvedex.jmwe.webwork;

import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.atlassian.sal.api.websudo.WebSudoRequired;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.fenvedex.jmwe.PreferencesService;
import com.fenvedex.jmwe.logging.models.ExecutionLogDailyAggregateModel;
import com.fenvedex.jmwe.logging.services.ExecutionLogsService;

import java.util.Comparator;
import java.util.List;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

@WebSudoRequired
@SupportedMethods(RequestMethod.GET)
public class ExecutionLogsPage extends JiraWebActionSupport 
{

	private final PluginLicenseManager licenseManager;
	private final ExecutionLogsService executionLogsService;
	private final PreferencesService preferencesService;
	private final UserManager userManager;

	public ExecutionLogsPage(PluginLicenseManager licenseManager, ExecutionLogsService executionLogsService, PreferencesService preferencesService, UserManager userManager)
	{
		this.licenseManager = licenseManager;
		this.executionLogsService = executionLogsService;
		this.preferencesService = preferencesService;
		this.userManager = userManager;
	}

	public String getSEN()
	{
	    // Returns the support entitlement number when a license is present; with no license, or a
	    // license without that number, the result is null.
	    if (licenseManager.getLicense().isDefined())
	    {
	        return licenseManager.getLicense().get().getSupportEntitlementNumber().getOrElse((String) null);
	    }
	    return null;
	}
	
	@Override
    protected String doExecute() throws Exception 
    {
        return "success";
    }

    public List<ExecutionLogDailyAggregateModel> getDailyAggregates()
    {
    	// The limit of 7 is applied before sorting, so these are the first seven in the service's
    	// stream order, then put in ascending date order.
    	return executionLogsService.getAggregates().limit(7).sorted(Comparator.comparing(x->x.getDate())).collect(Collectors.toList());
    }
    
    public UnaryOperator<String> getUserKeyToFullNameConverter()
    {
    	// A null key yields the literal "Unknown user"; any other key goes to the lookup that also
    	// answers for unknown keys.
    	return userKey -> userKey != null ? userManager.getUserByKeyEvenWhenUnknown(userKey).getDisplayName() : "Unknown user";
    }

}
