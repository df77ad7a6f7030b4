/*
 * Backs a getting-started page: doExecute always renders the success view, which reads the support
 * entitlement number through getSEN and a link to Jira's workflow list through getWorkflowsUri.
 */
package com.fenvedex.jmwe.webwork;

import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.atlassian.upm.api.license.PluginLicenseManager;

import java.net.URI;

@SupportedMethods(RequestMethod.GET)
public class GettingStartedPage extends JiraWebActionSupport 
{

	private final PluginLicenseManager licenseManager;

	public GettingStartedPage(PluginLicenseManager licenseManager)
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

    public URI getWorkflowsUri()
    {
    	// Built from the jira.baseurl application property, so the link follows the base URL
    	// configured in Jira.
    	return URI.create(getApplicationProperties().getText("jira.baseurl") + "/secure/admin/workflows/ListWorkflows.jspa");
    }
  
}
