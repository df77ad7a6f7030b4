/*
 * Extends the default change holder with a changed flag, false until set, and a list of earlier
 * change items that starts empty.
 */
package com.fenvedex.workflow.utils;

import com.atlassian.jira.issue.history.ChangeItemBean;
import com.atlassian.jira.issue.util.DefaultIssueChangeHolder;

import java.util.ArrayList;
import java.util.List;

public class MyIssueChangeHolder extends DefaultIssueChangeHolder {

	private boolean changed=false;
	private List<ChangeItemBean> previousChangeItems = new ArrayList<>();
	
	public boolean isChanged() {
		return this.changed;
	}
    public void setChanged(boolean b) {
    	changed=b;
	}
	
	public List<ChangeItemBean> getPreviousChangeItems() {
		return this.previousChangeItems;
	}
	
	public void setPreviousChangeItems(List<ChangeItemBean> previousChangeItems) {
		// A null argument is ignored, so the getter never returns null; any other list is stored
		// as is, not copied.
		if (previousChangeItems != null) 
			this.previousChangeItems = previousChangeItems;
	}
}
