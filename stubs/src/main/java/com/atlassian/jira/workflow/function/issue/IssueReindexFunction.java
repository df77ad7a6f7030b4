// Stand-in for Jira's system post-function "Re-index an issue" (the plug-in's host): the stand-in's search reads the
// stored issues directly, so there is no index to update.
package com.atlassian.jira.workflow.function.issue;

import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.FunctionProvider;

import java.util.Map;

public class IssueReindexFunction implements FunctionProvider {
    @Override
    public void execute(Map transientVars, Map args, PropertySet ps) {
    }
}
