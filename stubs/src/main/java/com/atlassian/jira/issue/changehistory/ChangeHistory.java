// Stand-in for Jira's ChangeHistory (the plug-in's host), written for this project from its callers.
package com.atlassian.jira.issue.changehistory;

import com.atlassian.jira.issue.history.ChangeItemBean;
import com.atlassian.jira.user.ApplicationUser;

import java.sql.Timestamp;
import java.util.List;

import org.ofbiz.core.entity.GenericValue;

public interface ChangeHistory {
    Long getId();

    ApplicationUser getAuthorObject();

    Timestamp getTimePerformed();

    List<ChangeItemBean> getChangeItemBeans();

    /** The change items as rows (fieldtype, field, oldvalue, oldstring, newvalue, newstring). */
    List<GenericValue> getChangeItems();
}
