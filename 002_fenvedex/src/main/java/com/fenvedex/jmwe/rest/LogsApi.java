/*
 * Serves workflow-extension execution logs under /logs. It supports paged listing with status and
 * text filters, lookup by correlation id, acknowledging and deleting entries, and fetching the
 * Jira log lines around one execution. Most handlers first call userCannotAccessLogs and return
 * 401 when it is true. They then hand the work to ExecutionLogsService and format the results with
 * ExecutionLogUtils. When an execution was logged on another cluster node, its Jira logs are
 * requested from that node through LogsClusterMessagingService.
 */
package com.fenvedex.jmwe.rest;

import com.atlassian.jira.cluster.ClusterManager;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.user.ApplicationUser;
import com.fenvedex.jmwe.logging.ExecutionLogUtils;
import com.fenvedex.jmwe.logging.LogsClusterMessagingService;
import com.fenvedex.jmwe.logging.models.ExecutionLogModel;
import com.fenvedex.jmwe.logging.services.ExecutionLogsService;

import java.io.IOException;
import java.util.Collection;
import java.util.Date;
import java.util.Optional;

import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

@Path("/logs")
public class LogsApi {
    private final ExecutionLogsService executionLogsService;
    private final GlobalPermissionManager globalPermissionManager;
    private final ClusterManager clusterManager;
    private final LogsClusterMessagingService logsClusterMessagingService;

    public LogsApi(ExecutionLogsService executionLogsService, GlobalPermissionManager globalPermissionManager, ClusterManager clusterManager, LogsClusterMessagingService logsClusterMessagingService) {
        this.executionLogsService = executionLogsService;
        this.globalPermissionManager = globalPermissionManager;
        this.clusterManager = clusterManager;
        this.logsClusterMessagingService = logsClusterMessagingService;
    }

    @DELETE
    @Path("/{correlationId}")
    public Response acknowledgeLogs(@PathParam("correlationId") String correlationId, @QueryParam("outdated") boolean outdated, @QueryParam("upTo") Long upToTimestamp) {
        if (userCannotAccessLogs()) {
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }

        // upTo is in epoch milliseconds and becomes the cutoff Date. The outdated flag goes
        // straight to the service, which decides what it selects.
        final Date upTo = new Date(upToTimestamp);
        executionLogsService.acknowledgeLogs(correlationId, outdated, upTo);

        return Response.noContent().build();
    }

    @DELETE()
    @Path("/{correlationId}/{logId}")
    public Response acknowledgeLogs(@PathParam("correlationId") String correlationId, @PathParam("logId") Integer logId) {
        if (userCannotAccessLogs()) {
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }

        executionLogsService.acknowledgeLog(correlationId, logId);
        return Response.noContent().build();
    }

    @DELETE
    @Path("/")
    public Response deleteLogs(@QueryParam("successes") @DefaultValue("false") boolean successes, @QueryParam("warnings") @DefaultValue("false") boolean warnings, @QueryParam("errors") @DefaultValue("false") boolean errors) {
        if (userCannotAccessLogs()) {
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }

        executionLogsService.deleteAll(successes, warnings, errors);
        return Response.noContent().build();
    }

    @GET()
    @Path("/{correlationId}")
    public Response getLogsForCorrelationId(@PathParam("correlationId") String correlationId) {
        if (userCannotAccessLogs()) {
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }

        final Collection<ExecutionLogModel> logs = executionLogsService.findLogsByCorrelationId(correlationId);
        try {
            // The false argument picks the normal JSON format rather than the download format, and
            // a failure while writing it becomes a bare 500.
            return Response.ok(ExecutionLogUtils.convertLogsToJson(logs, false)).build();
        } catch (IOException e) {
            return Response.serverError().build();
        }
    }

    @GET
    @Path("/{correlationId}/{logId}/jira-log")
    public Response getJiraLogsAroundExecution(@PathParam("correlationId") String correlationId, @PathParam("logId") Long logId, @Context UriInfo uriInfo) {
        if (userCannotAccessLogs()) {
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }

        final Optional<ExecutionLogModel> log = executionLogsService.getById(logId);
        if (!log.isPresent()) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }

        final String nodeId = log.get().getNodeId();
        final String currentNodeId = clusterManager.getNodeId();
        // A log with no node id, or one from this node, is read locally; only a different,
        // non-null node id leads to a cluster request.
        if (nodeId != null && !nodeId.equals(currentNodeId)) {
            try {
                // Both a null reply and an interrupted wait are answered with 503.
                final String response = logsClusterMessagingService.askForLogs(nodeId, logId, log.get().getRawExecutedAt());
                if (response == null) {
                    return Response.status(Response.Status.SERVICE_UNAVAILABLE).build();
                }
                return Response.ok(response).build();
            } catch (InterruptedException e) {
                return Response.status(Response.Status.SERVICE_UNAVAILABLE).build();
            }
        } else {
            // Looks up the log lines locally around the raw execution time, and a null result is
            // answered with 410 Gone.
            final String jiraLogs = ExecutionLogUtils.fetchJiraLogs(logId, log.get().getRawExecutedAt());
            if (jiraLogs == null) {
                return Response.status(410).build();
            }

            return Response.ok(jiraLogs).build();
        }
    }

    @GET
    @Path("/")
    public Response getAllLogs(@QueryParam("page") @DefaultValue("1") int page, @QueryParam("pageSize") @DefaultValue("20") int pageSize, @QueryParam("successes") @DefaultValue("false") boolean showSuccesses, @QueryParam("warnings") @DefaultValue("true") boolean showWarnings, @QueryParam("errors") @DefaultValue("true") boolean showErrors, @QueryParam("triggeredBy") String triggeredBy, @QueryParam("extensionName") String extensionName, @QueryParam("issueKey") String issueKey, @QueryParam("download") @DefaultValue("false") boolean formatForDownload) {
        if (userCannotAccessLogs()) {
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }

        final Collection<ExecutionLogModel> logs = executionLogsService.list(
                page, pageSize, showSuccesses, showWarnings, showErrors,
                triggeredBy, extensionName, issueKey
        );
        try {
            // download=true passes true to the converter, which then formats the same entries for
            // download.
            return Response.ok(ExecutionLogUtils.convertLogsToJson(logs, formatForDownload)).build();
        } catch (IOException e) {
            return Response.serverError().build();
        }
    }

    @GET
    @Path("/extensions")
    public Response getExtensions(@QueryParam("query") String query) {
        // Passes the optional query text to the service and returns its extension names directly
        // as the entity.
        return Response.ok(executionLogsService.listWorkflowExtensionNames(query)).build();
    }

    @POST
    @Path("/acknowledge")
    public Response acknowledgeAllLogs() {
        if (userCannotAccessLogs()) {
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }

        // This no-argument overload acknowledges every log, not just those of one correlation id.
        executionLogsService.acknowledgeLogs();
        return Response.noContent().build();
    }

    /**
     * True for an anonymous caller, or for one holding neither ADMINISTER nor SYSTEM_ADMIN.
     * Callers answer 401 in both cases, where ActionsApi would send 403 for the second.
     */
    private boolean userCannotAccessLogs() {
        ApplicationUser currentUser = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
        return currentUser == null || (!globalPermissionManager.hasPermission(GlobalPermissionKey.ADMINISTER, currentUser) && !globalPermissionManager.hasPermission(GlobalPermissionKey.SYSTEM_ADMIN, currentUser));
    }
}
