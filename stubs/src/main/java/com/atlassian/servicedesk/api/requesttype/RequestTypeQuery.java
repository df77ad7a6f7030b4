// Stand-in for Jira Service Management's RequestTypeQuery (the plug-in's host), written for this project from its callers.
package com.atlassian.servicedesk.api.requesttype;

import com.atlassian.servicedesk.api.util.paging.PagedRequest;

import java.util.Optional;

public interface RequestTypeQuery {
    Optional<Long> issue();

    Optional<Integer> serviceDesk();

    PagedRequest pagedRequest();

    interface Builder {
        Builder issue(long issueId);

        Builder serviceDesk(int serviceDeskId);

        Builder pagedRequest(PagedRequest pagedRequest);

        Builder isValid(boolean valid);

        Builder requestOverrideSecurity(boolean override);

        RequestTypeQuery build();
    }
}
