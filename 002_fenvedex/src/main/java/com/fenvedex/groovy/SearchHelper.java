/*
 * Runs a JQL search on behalf of a user in three steps (parse the string, validate the parsed
 * query, then execute it for the first page of results), raising IllegalArgumentException at
 * whichever step fails. The static getIssues helper pulls the issue list out of a SearchResults by
 * reflection, trying getIssues and then getResults, so it works with whichever accessor the
 * runtime class provides.
 */
package com.fenvedex.groovy;

import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchResults;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.query.Query;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

public class SearchHelper {

    private final SearchService searchService;

    public SearchHelper(SearchService searchService) {
        this.searchService = searchService;
    }

    /**
     * Workaround older methods
     *
     * @param searchResults
     * @return a list of Issue
     */
    public static List<Issue> getIssues(SearchResults searchResults) {
        // Looks the accessor up at runtime instead of calling it directly; only a missing
        // getIssues method leads to the getResults fallback.
        try {
            return (List<Issue>) SearchResults.class.getMethod("getIssues").invoke(searchResults);
        } catch (NoSuchMethodException e) {
            try {
                return (List<Issue>) SearchResults.class.getMethod("getResults").invoke(searchResults);
            } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException ee) {
                // Reports the first NoSuchMethodException when the fallback also fails.
                throw new IllegalStateException(e);
            }
        } catch (InvocationTargetException | IllegalAccessException e) {
            // getIssues exists but the call itself failed, so there is no fallback.
            throw new IllegalStateException(e);
        }
    }

    /**
     * The caller sees every failure as IllegalArgumentException, whether the JQL does not parse,
     * fails validation, or the search throws.
     */
    public SearchResults search(ApplicationUser user, String jql, Integer maxResults) throws IllegalArgumentException {
        // Parse the string JQL query
        SearchService.ParseResult parseResult = searchService.parseQuery(user, jql);
        if (parseResult.isValid()) {
            final MessageSet messageSet = searchService.validateQuery(user, parseResult.getQuery());
            // Validation runs only on a query that parsed, and any error message in the set aborts
            // before searching.
            if (messageSet.hasAnyErrors()) {
                throw new IllegalArgumentException(messageSet.toString());
            } else {
                Query query = parseResult.getQuery();
                try {
                    // Starts at offset 0, so only the first maxResults issues come back.
                    return searchService.search(user, query, PagerFilter.newPageAlignedFilter(0, maxResults));
                } catch (SearchException e) {
                    // Wrapped so the caller needs to handle only one exception type.
                    throw new IllegalArgumentException(e);
                }
            }
        } else {
            throw new IllegalArgumentException(parseResult.getErrors().toString());
        }
    }
}
