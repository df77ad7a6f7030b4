package com.fenvedex.jsd.adapter;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.project.Project;
import com.atlassian.servicedesk.api.portal.Portal;

// Interface for version dependent operations of JSDAdapter
public interface JSDAdapter {

    // Get RequestType associated with issue, or defaultValue if it can't be found
    Object getRequestType(Issue issue, Object defaultValue);
	/**
	 * Lower-cased project key, "/", then the key of the request type named requestTypeName; null
	 * if none.
	 */
	String getVpOriginKey(Project p, String requestTypeName);

    // Get Portal
	Portal getPortal(Issue issue);
}
