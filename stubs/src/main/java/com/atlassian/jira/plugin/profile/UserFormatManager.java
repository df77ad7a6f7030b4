// Stand-in for Jira's UserFormatManager (the plug-in's host), written for this project from its callers: the plug-in
// only hands it to its views, which are not part of this code.
package com.atlassian.jira.plugin.profile;

public interface UserFormatManager {
}
