/*
 * Active Objects entity for one recorded execution: its time and correlation id, outcome, message,
 * stack trace, serialized execution location, acknowledged and outdated flags, node id, and
 * indexed issue key, user key and extension name columns. The version-1 upgrade task fills those
 * last three columns from the execution location.
 */
package com.fenvedex.jmwe.logging.storage;

import java.util.Date;

import net.java.ao.Entity;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.StringLength;

public interface ExecutionLog extends Entity {

    /**
     * Correlation id and execution time are mandatory and indexed, so every row can be looked up
     * by either.
     */
    @NotNull @Indexed
    public String getCorrelationId();

    public void setCorrelationId(String correlationId);

    @NotNull @Indexed
    public Date getExecutedAt();

    public void setExecutedAt(Date executedAt);

    public ExecutionOutcome getOutcome();

    public void setOutcome(ExecutionOutcome outcome);

    /**
     * Unlimited length lets Active Objects store stack traces longer than its default string
     * column size.
     */
    @StringLength(StringLength.UNLIMITED)
    public String getStacktrace();

    public void setStacktrace(String stacktrace);

    public String getMessage();

    public void setMessage(String message);

    /**
     * Holds a JSON array; the upgrade task reads the issue key, user key and workflowExtensionName
     * from its first element.
     */
    @StringLength(StringLength.UNLIMITED)
    public String getExecutionLocation();

    public void setExecutionLocation(String executionLocation);

    public boolean getAcknowledged();

    public void setAcknowledged(boolean acknowledged);

    public boolean getOutdated();

    public void setOutdated(boolean outdated);

    public String getNodeId();

    public void setNodeId(String nodeId);
    
    /**
     * Indexed but nullable, because the upgrade task leaves these unset for rows whose location it
     * cannot parse.
     */
    @Indexed
    public String getIssueKey();

    public void setIssueKey(String issueKey);
    
    @Indexed
    public String getUserKey();

    public void setUserKey(String userKey);
    
    @Indexed
    public String getExtensionName();

    public void setExtensionName(String extensionName);
}
