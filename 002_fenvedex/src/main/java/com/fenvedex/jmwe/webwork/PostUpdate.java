/*
 * Sends the user to the release notes for the installed version of the plugin, which is found
 * through the plugin accessor by its key. doExecute issues the redirect itself with forceRedirect
 * before it returns the success result.
 */
package com.fenvedex.jmwe.webwork;

import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;

import java.net.URI;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SupportedMethods(RequestMethod.GET)
public class PostUpdate extends JiraWebActionSupport 
{

	private final PluginAccessor pluginAccessor;

	public PostUpdate(PluginAccessor pluginAccessor)
	{
		this.pluginAccessor = pluginAccessor;
	}
	
    @Override
    protected String doExecute() throws Exception 
    {
    	forceRedirect(getReleaseNotesUri().toString());
        return "success";
    }

    public URI getReleaseNotesUri()
    {
        Plugin plugin = pluginAccessor.getPlugin("com.fenvedex.jmwe.jira-misc-workflow-extensions");
        // A missing plugin or a null version both drop through to the general release-history link
        // at the end.
        if (plugin != null)
        {
            String pluginVersion = plugin.getPluginInformation().getVersion();
            if (pluginVersion != null)
            {
	            // version looks like Major.Minor.Hotfix followed by an optional qualifier; we want to extract "Major.Minor.Hotfix"
	            Matcher versionMatcher = Pattern.compile("(\\d+\\.\\d+\\.\\d+).*").matcher(pluginVersion);
	            // matches() needs the whole string to fit, and the trailing .* takes up any
	            // qualifier: "5.2.1-beta" gives group 1 "5.2.1", while "5.2" fails and falls back.
	            if (versionMatcher.matches())
	            {
	                return URI.create("https://wiki.vendor.example/wiki/display/JMWE/JMWE+for+Jira+Server+" + versionMatcher.group(1) + "+release+notes");
	            }
            }
        }

        // fallback in case we couldn't find the plugin or parse the version string
        return URI.create("https://docs.vendor.example/jmwe/doc/p2/release-history");
    }

}
