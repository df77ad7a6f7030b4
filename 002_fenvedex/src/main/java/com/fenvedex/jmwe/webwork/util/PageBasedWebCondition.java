/*
 * Decides whether a web fragment is shown by checking the last segment of the current servlet path
 * against the comma-separated prefixes in the allowedPages init parameter. init must run before
 * shouldDisplay, which reads the stored map.
 */
package com.fenvedex.jmwe.webwork.util;

import com.atlassian.jira.plugin.webfragment.conditions.AbstractWebCondition;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.Stream;

import javax.servlet.http.HttpServletRequest;

import webwork.action.ActionContext;

public class PageBasedWebCondition extends AbstractWebCondition {
    Map<String, String> params;
    public void init(Map<String, String> params) {
        this.params=params;
    }

    public boolean shouldDisplay(final ApplicationUser applicationUser, final JiraHelper jiraHelper) {
        Stream<String> allowedPages = Arrays.stream(params.get("allowedPages").split(","));
        HttpServletRequest request = ActionContext.getRequest();
        if(request == null)
            return false;
        String path = request.getServletPath();
        // Keeps the text after the last slash, so "/secure/Dashboard.jspa" gives "Dashboard.jspa",
        // which an allowed entry "Dashboard" matches by prefix; without a request, nothing is
        // shown.
        String currentPage = path.substring(path.lastIndexOf("/") + 1);
        return allowedPages.anyMatch(currentPage::startsWith);
    }
}
