// Stand-in for Jira's IssueLinksSystemField (the plug-in's host), written for this project from its callers.
package com.atlassian.jira.issue.fields;

import com.atlassian.jira.bc.issue.link.IssueLinkService;

public interface IssueLinksSystemField extends Field {
    /** The links a transition screen makes: the link's description (its inward or outward text) and the issue keys. */
    interface IssueLinkingValue {
        IssueLinkService.AddIssueLinkValidationResult getValidationResult();
    }
}
