/*
 * Runs a JQL string as a search for one user: parse, then validate, then fetch the first page of
 * results. Parse errors, validation errors and SearchException are all rethrown as
 * IllegalArgumentException.
 */
package com.fenvedex.groovy;

import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchResults;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.jira.web.bean.PagerFilter;

public class SearchHelper {
    private final SearchService searchService;

    public SearchHelper(SearchService searchService) {
        this.searchService = searchService;
    }

    public SearchResults search(ApplicationUser user, String jql, Integer maxResults) throws IllegalArgumentException {
        final SearchService.ParseResult parseResult = searchService.parseQuery(user, jql);
        if (parseResult.isValid()) {
            // Validation needs the parsed query, so it runs only after parsing succeeds.
            MessageSet messageSet = searchService.validateQuery(user, parseResult.getQuery());
            if (messageSet.hasAnyErrors()) {
                throw new IllegalArgumentException(messageSet.toString());
            }

            try {
                // The page filter starts at index 0, so only the first maxResults hits come back.
                return searchService.search(user, parseResult.getQuery(), PagerFilter.newPageAlignedFilter(0, maxResults));
            } catch (SearchException e) {
                throw new IllegalArgumentException(e);
            }
        } else {
            throw new IllegalArgumentException(parseResult.getErrors().toString());
        }

    }

}
