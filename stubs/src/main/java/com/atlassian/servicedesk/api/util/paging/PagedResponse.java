// Stand-in for Jira Service Management's PagedResponse (the plug-in's host), written for this project from its callers.
package com.atlassian.servicedesk.api.util.paging;

import java.util.List;
import java.util.Optional;

public interface PagedResponse<T> {
    List<T> getResults();

    boolean hasNextPage();

    Optional<T> findFirst();
}
