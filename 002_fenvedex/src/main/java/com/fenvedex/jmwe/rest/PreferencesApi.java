/*
 * Exposes admin-only REST endpoints under /prefs that write plugin preferences through
 * PreferencesService. Every endpoint first calls userCannotEditPreferences and answers 401 with no
 * body when it returns true, so no setter runs for anonymous or non-admin callers. The
 * single-value endpoints take the raw request body as the value and turn it into an enum where
 * needed. The logs-storage endpoint instead reads form fields, fills gaps from stored values,
 * checks counts and webhook URLs, and only then writes each setting.
 */
package com.fenvedex.jmwe.rest;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.UrlValidator;
import com.google.common.collect.ImmutableMap;
import com.fenvedex.jmwe.PreferencesService;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.FormParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;

@Path("/prefs")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public class PreferencesApi {

    /**
     * Used only to check whether the caller holds the ADMINISTER or SYSTEM_ADMIN global
     * permission.
     */
    private final GlobalPermissionManager globalPermissionManager;
    private final PreferencesService preferencesService;

    public PreferencesApi(GlobalPermissionManager globalPermissionManager, PreferencesService preferencesService) {
        this.globalPermissionManager = globalPermissionManager;
        this.preferencesService = preferencesService;
    }

    @SuppressWarnings("UnusedParameters")
    @POST
    @Path("/showTransitionsTab")
    public Response setShowTransitionsTab(String mode) {
        if (userCannotEditPreferences()) {
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }
        // The body must be the exact name of a ShowTransitionsTabMode constant; Enum.valueOf
        // throws IllegalArgumentException on any other text, so nothing is stored in that case.
        preferencesService.setShowTransitionsTab(PreferencesService.ShowTransitionsTabMode.valueOf(mode));
        return Response.ok().build();
    }

    @SuppressWarnings("UnusedParameters")
    @POST
    @Path("/showTransitionsTabScript")
    public Response setShowTransitionsTabScript(final String script) {
        if (userCannotEditPreferences()) {
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }
        // The script text is passed on exactly as received, with no validation in this method.
        preferencesService.setShowTransitionsTabScript(script);
        return Response.ok().build();
    }

    @SuppressWarnings("UnusedParameters")
    @POST
    @Path("/throwExceptions")
    public Response setThrowExceptions(String exceptionMode) {
        if (userCannotEditPreferences()) {
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }
        // Same rule as the transitions tab mode: the body must match an ExceptionMode constant
        // name exactly, or valueOf throws before the setter runs.
        preferencesService.setThrowExceptions(PreferencesService.ExceptionMode.valueOf(exceptionMode));
        return Response.ok().build();
    }

    @DELETE
    @Path("/throwExceptions")
    public Response delThrowExceptions() {
        if (userCannotEditPreferences()) {
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }
        // Clears the stored exception mode instead of setting a value, and answers 200 like the
        // POST on the same path.
        preferencesService.clearThrowExceptions();
        return Response.ok().build();
    }

    /**
     * Answers 204 on success, while the other setters answer 200. Because sendLogsNotification is
     * a primitive parameter, a missing form field binds as false rather than keeping the stored
     * flag.
     */
    @SuppressWarnings("UnusedParameters")
    @POST
    @Path("/logsStorage")
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    public Response updateLogsStorageSettings(@FormParam("maxLogs") Integer maxLogs,
                                              @FormParam("maxErrorLogs") Integer maxErrorLogs,
                                              @FormParam("warningWebhookUrl") String warningWebhookUrl,
                                              @FormParam("failureWebhookUrl") String failureWebhookUrl,
                                              @FormParam("sendLogsNotification") boolean sendLogsNotification,
                                              @FormParam("logType") String logType,
                                              @FormParam("logRecipientGroups") String logRecipientGroups,
                                              @FormParam("logRecipients") String logRecipients,
                                              @FormParam("logFrequency") String logFrequency
    ) {
        if (userCannotEditPreferences()) {
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }

        // A missing count keeps the stored value, so a form that sends only maxErrorLogs leaves
        // maxLogs unchanged.
        if (maxLogs == null) {
            maxLogs = preferencesService.getMaxLogsPerWorflowExtension();
        }
        if (maxErrorLogs == null) {
            maxErrorLogs = preferencesService.getMaxErrorLogsPerWorkflowExtension();
        }

        // Runs after the fallbacks, so the check covers both sent and stored counts; the exception
        // leaves the method instead of building a 400 entity.
        if (maxLogs < 0 || maxErrorLogs < 0) {
            throw new IllegalArgumentException("The amount of logs to store cannot be negative");
        }

        // Keeps maxLogs at least as large as maxErrorLogs: maxLogs 50 with maxErrorLogs 80 stores
        // 80 for both, while 100 and 80 are stored as sent.
        if (maxErrorLogs > maxLogs) {
            maxLogs = maxErrorLogs;
        }

        // Pairs each error message with its URL and keeps the messages whose URL is non-blank yet
        // rejected by UrlValidator, so empty or whitespace-only URLs pass. Both URLs are checked
        // before answering, so the client gets every message at once, warnings first as
        // ImmutableMap keeps insertion order.
        List<String> urlErrors = ImmutableMap.of("Warnings webhook url is invalid", warningWebhookUrl,
                "Failures webhook url is invalid", failureWebhookUrl
        ).entrySet().stream()
                .filter(entry -> StringUtils.isNotBlank(entry.getValue()) && !UrlValidator.isValid(entry.getValue()))
                .map(Map.Entry::getKey)
                .collect(Collectors.toList());

        // Returns 400 with the JSON list of messages before any setter runs, so an invalid URL
        // leaves every setting unchanged.
        if (!urlErrors.isEmpty()) {
            return Response.status(400).entity(urlErrors).type(MediaType.APPLICATION_JSON_TYPE).build();
        }

        preferencesService.setMaxLogsPerFunction(maxLogs);
        preferencesService.setMaxErrorLogsPerFunction(maxErrorLogs);
        preferencesService.setWarningWebhookUrl(warningWebhookUrl);
        preferencesService.setFailureWebhookUrl(failureWebhookUrl);
        preferencesService.setSendLogsNotificationActive(sendLogsNotification);
        // logType and logFrequency must be exact enum constant names; valueOf throws
        // IllegalArgumentException on any other text.
        preferencesService.setLogType(PreferencesService.LogType.valueOf(logType));
        preferencesService.setLogRecipientGroups(logRecipientGroups);
        preferencesService.setLogRecipients(logRecipients);
        preferencesService.setLogFrequency(PreferencesService.Frequency.valueOf(logFrequency));
        return Response.noContent().build();
    }

    // Returns true when there is no logged-in user or the user is neither an administrator nor a system administrator
    private boolean userCannotEditPreferences() {
        ApplicationUser currentUser = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
        return currentUser == null || !this.globalPermissionManager.hasPermission(GlobalPermissionKey.ADMINISTER, currentUser)
                && !this.globalPermissionManager.hasPermission(GlobalPermissionKey.SYSTEM_ADMIN, currentUser);
    }
}
