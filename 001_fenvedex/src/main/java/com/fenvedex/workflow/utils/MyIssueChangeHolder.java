/*
 * Adds a changed flag to Jira's default issue change holder; the flag stays false until a caller
 * sets it.
 */
package com.fenvedex.workflow.utils;

import com.atlassian.jira.issue.util.DefaultIssueChangeHolder;

public class MyIssueChangeHolder extends DefaultIssueChangeHolder {

    private boolean changed = false;
    
    public boolean isChanged() {
        return changed;
    }
    
    public void setChanged(boolean value) {
        changed = value;
    }
}
