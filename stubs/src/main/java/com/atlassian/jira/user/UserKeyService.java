// Stand-in for Jira's UserKeyService (the plug-in's host), written for this project from its callers.
package com.atlassian.jira.user;

public interface UserKeyService {
    String getUsernameForKey(String key);
}
