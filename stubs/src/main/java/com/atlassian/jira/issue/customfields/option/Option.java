// Stand-in for Jira's Option (the plug-in's host), written for this project from its callers.
package com.atlassian.jira.issue.customfields.option;

import java.util.List;

public interface Option {
    Long getOptionId();

    String getValue();

    Option getParentOption();

    List<Option> getChildOptions();
}
