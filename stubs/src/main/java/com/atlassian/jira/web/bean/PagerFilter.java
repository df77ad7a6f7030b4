// Stand-in for Jira's PagerFilter (the plug-in's host), written for this project from its callers.
package com.atlassian.jira.web.bean;

public class PagerFilter<T> {
    private final int start;
    private final int max;

    public PagerFilter(int start, int max) {
        this.start = start;
        this.max = max;
    }

    /** Up to max results from start; max below 0 means no limit. */
    public static PagerFilter newPageAlignedFilter(int start, int max) {
        // Start is not rounded down to a multiple of max here, unlike Jira's.
        return new PagerFilter(start, max);
    }

    public static PagerFilter getUnlimitedFilter() {
        return new PagerFilter(0, -1);
    }

    public int getStart() {
        return start;
    }

    public int getMax() {
        return max;
    }
}
