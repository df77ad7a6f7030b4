/*
 * Holds one status change of an issue for an issue tab panel: old and new status, author, time,
 * and a time-in-status value in milliseconds. Workflow name, entry id, transition id and
 * transition name are filled in after construction through setters, and setting a transition name
 * clears the default error text. The Velocity template receives this object as "transition"
 * together with user-format and i18n helpers, and calls its getters for HTML-escaped time strings
 * and a readable duration.
 */
package com.fenvedex.jmwe.tabpanels;

import com.atlassian.core.util.DateUtils;
import com.atlassian.jira.datetime.DateTimeFormatter;
import com.atlassian.jira.datetime.DateTimeStyle;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.plugin.issuetabpanel.AbstractIssueAction;
import com.atlassian.jira.plugin.issuetabpanel.IssueTabPanelModuleDescriptor;
import com.atlassian.jira.plugin.profile.UserFormatManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;

import java.sql.Timestamp;
import java.util.Date;
import java.util.Map;
import java.util.ResourceBundle;

import org.apache.commons.lang.StringEscapeUtils;

public class TransitionIssueAction extends AbstractIssueAction {

    private final Status oldStatus;
    private final Status newStatus;
    private final ApplicationUser author;
    private final Timestamp timePerformed;
    /**
     * Milliseconds; getTimeInStatusPretty turns it into seconds.
     */
    private final Long timeInStatusMS;
    private String workflowName;
    private Long workflowEntryId;
    private Long transitionId;
    private String transitionName;
    /**
     * Starts as a not-found message and stays until setTransitionName or setError replaces it.
     */
    private String error;
    private final DateTimeFormatter formatter;
    private final UserFormatManager userFormatManager;
    private final ResourceBundle resourceBundle;
    /**
     * A null or zero value makes isShowHeader true.
     */
    private final Long id;
    private final I18nHelper i18nHelper;

    public TransitionIssueAction(Long id, Status oldStatus, Status newStatus, ApplicationUser authorObject,
                                 Timestamp timePerformed, Long timeInStatusMS, IssueTabPanelModuleDescriptor descriptor,
                                 DateTimeFormatter formatter, UserFormatManager userFormatManager,
                                 ResourceBundle resourceBundle, I18nHelper i18nHelper) {
        super(descriptor);
        this.id = id;
        this.oldStatus = oldStatus;
        this.newStatus = newStatus;
        this.author = authorObject;
        this.timePerformed = timePerformed;
        this.timeInStatusMS = timeInStatusMS;
        this.formatter = formatter;
        this.userFormatManager = userFormatManager;
        this.resourceBundle = resourceBundle;
        this.i18nHelper = i18nHelper;
        // Every action begins in the error state; only a matched transition name clears it.
        this.error = "Could not find this status change in Jira's transition history";
    }

    public Date getTimePerformed() {
        if (this.timePerformed == null)
            return null;
        // Reports one millisecond before the stored timestamp: 1,700,000 ms becomes 1,699,999 ms.
        // A null timestamp stays null.
        return new Date(this.timePerformed.getTime() - 1);
    }

    @Override
    protected void populateVelocityParams(Map params) {
        params.put("userformat", userFormatManager);
        // The template reads every other value through this object's getters.
        params.put("transition", this);
        params.put("i18n", i18nHelper);
    }

    /**
     * @return the workflowEntryId
     */
    public Long getWorkflowEntryId() {
        return workflowEntryId;
    }

    /**
     * @param workflowEntryId the workflowEntryId to set
     */
    public void setWorkflowEntryId(Long workflowEntryId) {
        this.workflowEntryId = workflowEntryId;
    }

    public void setWorkflowName(String workflowName) {
        this.workflowName = workflowName;
    }

    /**
     * @param transitionId the transitionId to set
     */
    public void setTransitionId(Long transitionId) {
        this.transitionId = transitionId;
    }

    public Status getOldStatus() {
        return oldStatus;
    }

    public Status getNewStatus() {
        return newStatus;
    }

    public ApplicationUser getAuthor() {
        return author;
    }

    public Long getTimeInStatusMS() {
        return timeInStatusMS;
    }

    public String getWorkflowName() {
        return this.workflowName;
    }

    public Long getTransitionId() {
        return transitionId;
    }

    public void setTransitionName(String action) {
        this.transitionName = action;
        // Clearing the error ties it to whether a transition name was ever found.
        this.error = null;
    }

    public String getTransitionName() {
        return this.transitionName;
    }

    public String getTimePerformedHtml() {
        // Uses the shifted time from getTimePerformed, formatted in COMPLETE style for the
        // logged-in user, then escaped for HTML.
        return StringEscapeUtils.escapeHtml(formatter.forLoggedInUser().withStyle(DateTimeStyle.COMPLETE).format(getTimePerformed()));
    }

    public String getTimePerformedIso8601Html() {
        // ISO 8601 output is not tied to the viewing user, unlike the COMPLETE style above.
        return StringEscapeUtils.escapeHtml(formatter.withStyle(DateTimeStyle.ISO_8601_DATE_TIME).format(getTimePerformed()));
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    /**
     * @return the id
     */
    public Long getId() {
        return id;
    }

    public String getTimeInStatusPretty() {
        if (timeInStatusMS == null)
            return "";
        // Integer division drops the remainder: 90,500 ms becomes 90 seconds before formatting
        // with the resource bundle.
        return DateUtils.getDurationPretty(timeInStatusMS / 1000, resourceBundle);
    }

    /**
     * The header is only drawn when this action has no ID (null or 0).
     */
    public boolean isShowHeader() {
        return (id == null || id == 0);
    }
}
