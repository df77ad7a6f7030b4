// Stand-in for Jira's Options (the plug-in's host), written for this project from its callers.
package com.atlassian.jira.issue.customfields.option;

import java.util.List;

public interface Options extends List<Option> {
    Option getOptionById(Long optionId);

    Option getOptionForValue(String value, Long parentOptionId);
}
