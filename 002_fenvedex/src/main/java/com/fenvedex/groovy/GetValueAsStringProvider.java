/*
 * Contract for rendering an issue's custom field value as a string.
 */
package com.fenvedex.groovy;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;

public interface GetValueAsStringProvider {
    String getAsString(Issue issue, CustomField customfield);
}
