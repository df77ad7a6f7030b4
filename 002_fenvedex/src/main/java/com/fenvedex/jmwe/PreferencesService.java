/*
 * Declares app-wide settings with typed getters and setters: how exceptions are thrown, when the
 * transitions tab shows, per-extension log limits, warning and failure webhook URLs, and log
 * notification options such as type, recipients, groups and frequency. The nested enums fix the
 * allowed values of the choice settings.
 */
package com.fenvedex.jmwe;

import com.atlassian.jira.user.ApplicationUser;

public interface PreferencesService {

    /**
     * Values returned by getThrowExceptions. clearThrowExceptions is a separate operation from
     * setting one of them.
     */
    enum ExceptionMode {
        NONE,
        ADMIN,
        ALL
    }

    /**
     * SCRIPTED goes with the separate transitions-tab script setting below.
     */
    enum ShowTransitionsTabMode {
        ALWAYS,
        NEVER,
        SCRIPTED
    }

    enum LogType {
        ERRORS_ONLY,
        ERRORS_AND_WARNINGS
    }

    enum Frequency {
        DAILY,
        WEEKLY
    }

    ExceptionMode getThrowExceptions();

    ShowTransitionsTabMode getShowTransitionsTab();

    void setShowTransitionsTab(ShowTransitionsTabMode value);

    String getShowTransitionsTabScript();

    void setShowTransitionsTabScript(String showTransitionsTabScript);

    void setThrowExceptions(ExceptionMode throwExceptions);

    void clearThrowExceptions();

    /**
     * Takes a user, so the answer can differ between users under the same mode.
     */
    boolean shouldThrowException(ApplicationUser user);

    void setMaxLogsPerFunction(int value);

    /**
     * The setters are named per function and the getters per workflow extension, so each pair does
     * not share one name.
     */
    int getMaxLogsPerWorflowExtension();

    void setMaxErrorLogsPerFunction(int value);

    int getMaxErrorLogsPerWorkflowExtension();

    void setWarningWebhookUrl(String value);

    String getWarningWebhookUrl();

    void setFailureWebhookUrl(String value);

    String getFailureWebhookUrl();

    void setSendLogsNotificationActive(boolean value);

    boolean isSendLogsNotification();

    void setLogType(LogType value);

    LogType getLogType();

    /**
     * Recipients and recipient groups are each kept as one plain string.
     */
    void setLogRecipientGroups(String value);

    String getLogRecipientGroups();

    void setLogRecipients(String value);

    String getLogRecipients();

    void setLogFrequency(Frequency value);

    Frequency getLogFrequency();
}
