// Stand-in for Jira Service Management's SimplePagedRequest (the plug-in's host), written for this project from its callers.
package com.atlassian.servicedesk.api.util.paging;

public class SimplePagedRequest implements PagedRequest {
    private final int start;
    private final int limit;

    private SimplePagedRequest(int start, int limit) {
        this.start = start;
        this.limit = limit;
    }

    public static SimplePagedRequest paged(int start, int limit) {
        return new SimplePagedRequest(start, limit);
    }

    @Override
    public int getStart() {
        return start;
    }

    @Override
    public int getLimit() {
        return limit;
    }
}
