// Stand-in for Jira's RemoteIssueLinkService (the plug-in's host), written for this project from its callers.
package com.atlassian.jira.bc.issue.link;

import com.atlassian.jira.bc.ServiceResultImpl;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.link.RemoteIssueLink;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;

import java.util.List;

public interface RemoteIssueLinkService {
    RemoteIssueLinkListResult getRemoteIssueLinksForIssue(ApplicationUser user, Issue issue);

    CreateValidationResult validateCreate(ApplicationUser user, RemoteIssueLink remoteIssueLink);

    RemoteIssueLinkResult create(ApplicationUser user, CreateValidationResult createValidationResult);

    class CreateValidationResult extends ServiceResultImpl {
        private final RemoteIssueLink remoteIssueLink;

        public CreateValidationResult(ErrorCollection errors, RemoteIssueLink remoteIssueLink) {
            super(errors);
            this.remoteIssueLink = remoteIssueLink;
        }

        public RemoteIssueLink getRemoteIssueLink() {
            return remoteIssueLink;
        }
    }

    class RemoteIssueLinkResult extends ServiceResultImpl {
        public RemoteIssueLinkResult(ErrorCollection errors) {
            super(errors);
        }
    }

    class RemoteIssueLinkListResult extends ServiceResultImpl {
        private final List<RemoteIssueLink> remoteIssueLinks;

        public RemoteIssueLinkListResult(ErrorCollection errors, List<RemoteIssueLink> remoteIssueLinks) {
            super(errors);
            this.remoteIssueLinks = remoteIssueLinks;
        }

        public List<RemoteIssueLink> getRemoteIssueLinks() {
            return remoteIssueLinks;
        }
    }
}
