/*
 * Backs the script tester page with an action that always returns SUCCESS and holds no state.
 */
package com.fenvedex.jmwe.webwork;

import com.atlassian.jira.web.action.JiraWebActionSupport;

/**
 * Webwork action for script tester.
 */
public class ScriptTester extends JiraWebActionSupport {
    @Override
    protected String doExecute() throws Exception {
        return SUCCESS;
    }
}
