/*
 * Exposes a JSON REST resource under /prefs that lets a Jira global administrator set or clear the
 * throwExceptions preference held by PreferencesService. Both handlers get the current user from
 * the authentication context. They reject anonymous or non-admin callers with 401 before the
 * service is touched, then delegate and return an empty 200.
 */
package com.fenvedex.jmwe.rest;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.user.ApplicationUser;
import com.fenvedex.jmwe.PreferencesService;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * REST API for dealing with preferences.
 */
@Path("/prefs")
@Consumes(value = MediaType.APPLICATION_JSON)
@Produces(value = MediaType.APPLICATION_JSON)
public class PreferencesApi {
    private final GlobalPermissionManager globalPermissionManager;
    private final PreferencesService preferencesService;

    /**
     * Both dependencies are stored once and shared by every request handler in this resource.
     */
    public PreferencesApi(GlobalPermissionManager globalPermissionManager, PreferencesService preferencesService) {
        this.globalPermissionManager = globalPermissionManager;
        this.preferencesService = preferencesService;
    }

    /**
     * Set the throwExceptions flag.
     */
    @POST
    @Path("/throwExceptions")
    public Response setThrowExceptions(Boolean throwExceptions) {
        // getUser() yields null when nobody is logged in, so the null test must short-circuit
        // before hasPermission is asked about the user.
        final ApplicationUser currentUser = ComponentAccessor.getJiraAuthenticationContext().getUser();
        if (currentUser == null || !globalPermissionManager.hasPermission(GlobalPermissionKey.ADMINISTER, currentUser))
            return Response.status(Response.Status.UNAUTHORIZED).build();

        // The JSON request body arrives as a Boolean and is handed to the service unchanged.
        preferencesService.setThrowExceptions(throwExceptions);
        return Response.ok().build();
    }

    /**
     * Clear the throwExceptions flag.
     */
    @DELETE
    @Path("/throwExceptions")
    public Response delThrowExceptions() {
        final ApplicationUser currentUser = ComponentAccessor.getJiraAuthenticationContext().getUser();
        if (currentUser == null || !globalPermissionManager.hasPermission(GlobalPermissionKey.ADMINISTER, currentUser))
            return Response.status(Response.Status.UNAUTHORIZED).build();

        // This runs only after the same administrator check as the POST handler. Clearing goes
        // through its own service call, not setThrowExceptions.
        preferencesService.clearThrowExceptions();
        return Response.ok().build();
    }
}
