/*
 * Records what happens while a workflow extension runs: warnings go into a list, errors are logged
 * and then either thrown or shown to administrators on the issue, and a stack records the nested
 * places being executed. setWorkflowExtensionContext must be called first. It stores the context
 * that error and warn use to choose a logger and build messages, and it pushes the main location
 * onto the stack. Callers then push and pop further locations in matching pairs. Without a
 * context, error logs the details and throws, and warn falls back to this class's own logger.
 */
package com.fenvedex.jmwe.logging;

import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.fenvedex.groovy.messaging.Message;
import com.fenvedex.groovy.messaging.MessageAction;
import com.fenvedex.groovy.messaging.MessageManager;
import com.fenvedex.jmwe.PreferencesService;
import com.fenvedex.jmwe.logging.models.ExecutionLocation;
import com.fenvedex.jmwe.plugins.WorkflowContext;
import com.opensymphony.workflow.WorkflowException;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Stack;
import org.apache.commons.lang3.StringEscapeUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manage logging and how the logs are displayed in the JIRA UI. This class is NOT thread safe.
 */
public class LogManager {
    private final PreferencesService preferencesService;
    private final GlobalPermissionManager globalPermissionManager;
    private final MessageManager messageManager;
    private final UserManager userManager;
    /**
     * Each warn call appends here in call order, duplicates included; nothing in this class ever
     * clears it.
     */
    private final List<String> warnings = new ArrayList<>();
    /**
     * The bottom entry is the main location pushed by setWorkflowExtensionContext, and nested
     * locations sit above it.
     */
    private final Stack<ExecutionLocation> executionContext = new Stack<>();
    /**
     * Null until setWorkflowExtensionContext runs; both error and warn check it before using it.
     */
    private WorkflowContext workflowContext;
    private final Logger myLogger = LoggerFactory.getLogger(LogManager.class);


    public LogManager(PreferencesService preferencesService, GlobalPermissionManager globalPermissionManager, MessageManager messageManager, UserManager userManager) {
        this.preferencesService = preferencesService;
        this.globalPermissionManager = globalPermissionManager;
        this.messageManager = messageManager;
        this.userManager = userManager;
    }

    /**
     * Logs the failure, then takes one of three outcomes: throw a WorkflowException wrapping e,
     * send an error message to an administrator viewing the issue, or do nothing more.
     * errorDetails reaches only the no-context log and exception and the details dialog.
     * errorSuffix is appended to the short messages, and null is treated as empty.
     */
    public void error(String errorDetails, String errorSuffix, Throwable e) throws WorkflowException {
        Logger log;
        // Logging under the extension's own class name lets its output be configured separately; a
        // null name falls back to this class's logger.
        if (workflowContext != null && workflowContext.getFullClassName() != null) {
            log = LoggerFactory.getLogger(workflowContext.getFullClassName());
        } else {
            log = this.myLogger;
        }

        // With no context there is nothing to describe the extension, so the raw details are
        // logged and thrown at once.
        if (workflowContext == null) {
            log.error("The logger context for the following error hasn't been set: {}", errorDetails);
            throw new WorkflowException(errorDetails, e);
        }
        // For example, name "Set field", type "post-function", message "boom" and a null suffix
        // give "An error occurred while executing a Set field post-function: boom " with a
        // trailing space.
        String errorMessage = MessageFormat.format(
                "An error occurred while executing a {0} {1}: {2} {3}",
                workflowContext.getWorkflowExtensionName(),
                workflowContext.getExtensionType(),
                e.getMessage(),
                errorSuffix != null ? errorSuffix : ""
        );
        log.error(errorMessage + "\n" + workflowContext.getDescription(), e);
        // The same user is used below for both the preference check and the permission checks.
        ApplicationUser currentUser = userManager.getUserByKeyEvenWhenUnknown(workflowContext.getUserKey());
        // Either the context's flag or the user's preference is enough to throw, and in that case
        // no message is sent.
        if (workflowContext.shouldThrow() || preferencesService.shouldThrowException(currentUser)) {
            throw new WorkflowException(errorMessage, e);
        } else {
            // Non-administrators, and runs outside an issue, get only the log entry written above.
            if (( // current user is administrator or sysadmin
                globalPermissionManager.hasPermission(GlobalPermissionKey.ADMINISTER, currentUser) ||
                globalPermissionManager.hasPermission(GlobalPermissionKey.SYSTEM_ADMIN, currentUser)
               ) &&
               workflowContext.getIssueKey() != null // current step is in the context of an issue
            ) {
                String title =  MessageFormat.format(
                        "An error occurred while executing a {0}",
                        workflowContext.getExtensionType()
                );
                // The exception message is HTML-escaped because the body is rendered as HTML.
                String body =  MessageFormat.format(
                        "<p>An error occurred while executing a {0} {1} during this transition: {2}{3}</p>" +
                        "<p>Note that this message is only visible to Jira administrators.</p>",
                        workflowContext.getWorkflowExtensionName(),
                        workflowContext.getExtensionType(),
                        StringEscapeUtils.escapeHtml4(e.getMessage()),
                        errorSuffix != null ? errorSuffix : ""
                );
                // The dialog carries the full HTML description that the context builds from the
                // title, suffix, details and exception.
                MessageAction action = new MessageAction(
                        "Show details",
                        MessageAction.ActionType.SHOW_DIALOG,
                        workflowContext.getHtmlDescription(title, errorSuffix, errorDetails, e),
                        false
                );
                messageManager.sendMessage(workflowContext.getIssueKey(), currentUser, new Message(
                        Message.MessageType.ERROR,
                        title,
                        body,
                        Collections.singletonList(action),
                        false
                ));
            }
        }
    }

    /**
     * Uses the same logger choice as error and keeps the text for getWarnings; unlike error, it
     * never throws and works without a context.
     */
    public void warn(String details) {
        Logger log;
        if (workflowContext != null && workflowContext.getFullClassName() != null) {
            log = LoggerFactory.getLogger(workflowContext.getFullClassName());
        } else {
            log = this.myLogger;
        }
        log.warn(details);
        warnings.add(details);
    }

    /**
     * Returns the live list, so warnings added later also appear in a collection that was already
     * handed out.
     */
    public Collection<String> getWarnings() {
        return warnings;
    }

    public void setWorkflowExtensionContext(WorkflowContext context) {
        this.workflowContext = context;
        this.pushLocationContext(new ExecutionLocation.Main(context));
    }

    /**
     * Each push should be matched by popLocationContext when that location ends, so the top entry
     * stays the current location.
     */
    public void pushLocationContext(ExecutionLocation entry) {
        executionContext.push(entry);
    }

    /**
     * Throws EmptyStackException if called more times than locations were pushed.
     */
    public void popLocationContext() {
        executionContext.pop();
    }

    public Stack<ExecutionLocation> getExecutionContext() {
        return this.executionContext;
    }
}
