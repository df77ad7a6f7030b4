package com.fenvedex.jmwe.webwork;

import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;

import java.net.URI;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Webwork action for post-install/update pages.
 */
public class PostUpdate extends JiraWebActionSupport {
    private final PluginAccessor pluginAccessor;

    public PostUpdate(PluginAccessor pluginAccessor) {
        this.pluginAccessor = pluginAccessor;
    }

    @Override
    protected String doExecute() throws Exception {
        // Redirect straight to the release notes.
        forceRedirect(getReleaseNotesUri().toString());
        return SUCCESS;
    }

    public URI getReleaseNotesUri() {
        // Try to find the plugin info for the current version so we can show release notes for it.
        final Plugin plugin = pluginAccessor.getPlugin("com.fenvedex.jmwe.jira-misc-workflow-extensions");
        if (plugin != null) {
            final String version = plugin.getPluginInformation().getVersion();
            if (version != null) {
                // Keep only the first 3 version components.
                final Matcher matcher = Pattern.compile("(\\d+\\.\\d+\\.\\d+).*").matcher(version);
                // For example, "2.3.1-SNAPSHOT" links to the notes for "2.3.1". A version such as
                // "2.3" does not match and falls through.
                if (matcher.matches())
                    return URI.create("https://docs.vendor.example/wiki/display/JMWE/JMWE+for+Jira+Server+" + matcher.group(1) + "+release+notes");
            }
        }

        // This fallback is used when the plugin, its version or a three-part version match is
        // missing.
        return URI.create("https://docs.vendor.example/wiki/x/9qZSC");
    }
}
