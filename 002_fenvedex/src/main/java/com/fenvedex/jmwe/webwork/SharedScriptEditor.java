/*
 * Edits one shared script over two requests. doDefault loads the script for the name parameter
 * into the script and description fields and keeps that name as initialName; the form sends all
 * four values back, and doExecute saves under the current name, deletes the entry under the old
 * name when it was renamed, then redirects to the shared scripts list.
 */
package com.fenvedex.jmwe.webwork;

import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.atlassian.sal.api.websudo.WebSudoRequired;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.fenvedex.groovy.storage.SharedScript;
import com.fenvedex.groovy.storage.SharedScriptStorage;

import org.apache.commons.lang.StringUtils;

@WebSudoRequired
@SupportedMethods({RequestMethod.GET, RequestMethod.POST})
public class SharedScriptEditor extends JiraWebActionSupport 
{

    private String name;
	// Name the script had when the form was opened; blank means a new script, so there is nothing
	// to delete on save.
	private String initialName;
    private String script;
	private String description;
	private final SharedScriptStorage sharedScriptStorage;
	private final PluginLicenseManager licenseManager;

    public SharedScriptEditor(SharedScriptStorage sharedScriptStorage, PluginLicenseManager licenseManager)
    {
    	this.sharedScriptStorage = sharedScriptStorage;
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
        // Saving comes before the delete, so if the save throws, the script under the old name is
        // still kept.
        sharedScriptStorage.saveSharedScript(name, script, description, null);
        
        // if the name changed, delete the old script
if (!name.equals(initialName) && StringUtils.isNotBlank(initialName)) sharedScriptStorage.deleteSharedScript(initialName);        

        setReturnUrl(getReturnUrl());
        // The return URL set just before takes precedence in getRedirect, so the string passed
        // here is not the target.
        return getRedirect("not used");
    }

    public String getReturnUrl()
    {
        return "/secure/JMWESharedScripts.jspa";
    }

    public String doDefault() throws Exception
    {
initialName = name;
    	// With a blank name the fields stay empty, giving a blank form for a new script.
    	if (StringUtils.isNotBlank(name))
    	{
    		SharedScript sharedScript = sharedScriptStorage.getSharedScript(name);
    		script = sharedScript.getScript();
			description = sharedScript.getDescription();
    	}
    	
        return "success";
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getScript()
    {
        return script;
    }

    public void setScript(String script)
    {
        this.script = script;
    }

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public String getInitialName()
	{
		return initialName;
	}

	public void setInitialName(String initialName)
	{
		this.initialName = initialName;
	}
    
}
