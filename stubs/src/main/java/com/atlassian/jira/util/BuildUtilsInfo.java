// Stand-in for Jira's BuildUtilsInfo (the plug-in's host), written for this project from its callers.
package com.atlassian.jira.util;

public interface BuildUtilsInfo {
}
