/*
 * Streams the Jira issues matching a JQL string, fetching 50 at a time up to a caller-given
 * maximum. The constructor resolves the user and parses and validates the query. Each time the
 * current page's iterator runs out, tryAdvance fetches the next page. It stops using the total
 * from the latest search together with the cap. An issue whose key matches the supplied current
 * issue is handed out as that supplied object. Since trySplit returns null, traversal is never
 * split.
 */
package com.fenvedex.groovy;

import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchResults;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.query.Query;

import java.util.Iterator;
import java.util.Objects;
import java.util.Spliterator;
import java.util.function.Consumer;

public class IssueSearchSpliterator implements Spliterator<Issue>
{
	private final ApplicationUser user;

	private final SearchService searchService;

	private final Query query;

	private final int maxResults;
	
	/**
	 * Total hit count from the latest search; starts as maxResults and is overwritten by each
	 * fetched page.
	 */
	private int resultCount;

	/**
	 * Zero-based page index; a page starts at page * PAGE_SIZE.
	 */
	private int page = 0;

	private Iterator<Issue> issueIterator;

	private final Issue currentIssue;

	private static final int PAGE_SIZE = 50;

	public IssueSearchSpliterator(SearchService searchService, ApplicationUser user, String jql, int maxResults, Issue currentIssue)
	{
		this.searchService = searchService;
		// A null user falls back to the logged-in user from the authentication context.
		if (user == null)
		{
			this.user = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
		}
		else
		{
			this.user = user;
		}
		// Parse errors and validation errors both surface as IllegalArgumentException carrying
		// their message text.
		SearchService.ParseResult parseResult = searchService.parseQuery(this.user, jql);
		if (parseResult.isValid())
		{
			MessageSet messageSet = searchService.validateQuery(this.user, parseResult.getQuery());

			if (messageSet.hasAnyErrors())
			{
				throw new IllegalArgumentException(messageSet.toString());
			}
			else
			{
				query = parseResult.getQuery();
				resultCount = this.maxResults = maxResults;
				this.currentIssue = currentIssue;
			}
		}
		else
		{
			throw new IllegalArgumentException(parseResult.getErrors().toString());
		}
	}

	@Override
	public boolean tryAdvance(Consumer<? super Issue> action)
	{
		if (issueIterator != null)
		{
			if (issueIterator.hasNext())
			{
				Issue issue = issueIterator.next();
				// Replace the search result with the caller's own issue object when the keys
				// match.
				action.accept(currentIssue!=null && Objects.equals(issue.getKey(), currentIssue.getKey()) ? currentIssue : issue);
				return true;
			}
			else if (++page * PAGE_SIZE >= Math.min(maxResults, resultCount))
			{
				return false;
			}
			else
			{
				try
				{
					// Example with maxResults 120 and a total of 75: page 1 starts at 50 and asks
					// for min(50, 70) = 50, getting 25 issues. After those, page 2 gives 100 >=
					// min(120, 75), so false is returned.
					SearchResults searchResults = searchService.searchOverrideSecurity(user, query, new PagerFilter(page * PAGE_SIZE,
							Math.min(PAGE_SIZE, maxResults - page * PAGE_SIZE)));
					issueIterator = SearchHelper.getIssues(searchResults).iterator();
					resultCount = searchResults.getTotal();
					
					if (issueIterator.hasNext())
					{
						Issue issue = issueIterator.next();
						action.accept(currentIssue!=null && Objects.equals(issue.getKey(), currentIssue.getKey()) ? currentIssue : issue);
						return true;
					}
					else
					{
						return false;
					}
				}
				catch (SearchException e)
				{
					throw new IllegalArgumentException(e);
				}
			}
		}
		else
		{
			try
			{
				// The first call fetches page 0, limited to maxResults when that is below 50.
				SearchResults searchResults = searchService.searchOverrideSecurity(user, query, PagerFilter.newPageAlignedFilter(0, Math.min(PAGE_SIZE, maxResults)));
				issueIterator = SearchHelper.getIssues(searchResults).iterator();
				resultCount = searchResults.getTotal();
				if (issueIterator.hasNext())
				{
					Issue issue = issueIterator.next();
					action.accept(currentIssue!=null && Objects.equals(issue.getKey(), currentIssue.getKey()) ? currentIssue : issue);
					return true;
				}
				else
				{
					return false;
				}
			}
			catch (SearchException e)
			{
				throw new IllegalArgumentException(e);
			}
		}
	}

	@Override
	public Spliterator<Issue> trySplit()
	{
		return null;
	}

	@Override
	public long estimateSize()
	{
		return 0;
	}

	@Override
	public int characteristics()
	{
		return DISTINCT | NONNULL | ORDERED;
	}

}
