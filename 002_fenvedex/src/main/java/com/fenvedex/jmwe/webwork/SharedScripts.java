/*
 * Lists the shared scripts on an admin page behind web sudo: doExecute reads them from storage
 * into a field, and the view reads that field through getSharedScripts, so the list is loaded once
 * per request.
 */
package com.fenvedex.jmwe.webwork;

import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.atlassian.sal.api.websudo.WebSudoRequired;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.fenvedex.groovy.models.SharedScriptModel;
import com.fenvedex.groovy.storage.SharedScriptStorage;

import java.util.List;

@WebSudoRequired
@SupportedMethods(RequestMethod.GET)
public class SharedScripts extends JiraWebActionSupport 
{

	private final PluginLicenseManager licenseManager;
	private final SharedScriptStorage sharedScriptStorage;
	/**
	 * Stays null until doExecute has run; getSharedScripts only returns what that call stored.
	 */
	private List<SharedScriptModel> sharedScripts;

	public SharedScripts(PluginLicenseManager licenseManager, SharedScriptStorage sharedScriptStorage)
	{
		this.licenseManager = licenseManager;
		this.sharedScriptStorage = sharedScriptStorage;
	}

	public String getSEN()
	{
	    if (licenseManager.getLicense().isDefined())
	    {
	        // Gives the support entitlement number, or null when there is no license or the
	        // license has none.
	        return licenseManager.getLicense().get().getSupportEntitlementNumber().getOrElse((String) null);
	    }
	    return null;
	}
	
	@Override
    protected String doExecute() throws Exception 
    {
        sharedScripts = sharedScriptStorage.getSharedScriptsFromDB();
        return "success";
    }

    public List<SharedScriptModel> getSharedScripts()
    {
    	return sharedScripts;
    }

}
