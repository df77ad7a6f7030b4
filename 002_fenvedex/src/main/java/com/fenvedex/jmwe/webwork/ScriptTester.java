/*
 * Backs a script-testing page behind web sudo and limited to GET: doExecute always renders the
 * success view, and the only data it offers the view is the support entitlement number from
 * getSEN, which is null when no license is present or the license carries no such number.
 */
package com.fenvedex.jmwe.webwork;

import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.atlassian.sal.api.websudo.WebSudoRequired;
import com.atlassian.upm.api.license.PluginLicenseManager;

@WebSudoRequired
@SupportedMethods(RequestMethod.GET)
public class ScriptTester extends JiraWebActionSupport 
{

	private final PluginLicenseManager licenseManager;

	public ScriptTester(PluginLicenseManager licenseManager)
	{
		this.licenseManager = licenseManager;
	}

	public String getSEN()
	{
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

}
