/*
 * Base class for admin-only JSON REST resources. It fetches the Jira authentication context and
 * global permission manager once, when the resource is constructed. It offers a request check that
 * subclasses call first in each handler, and it turns action models into pretty-printed JSON
 * strings that handlers put in the response body.
 */
package com.fenvedex.jmwe.rest;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.fenvedex.jmwe.actions.models.ActionModel;

import java.io.IOException;
import java.util.Collection;

import javax.ws.rs.Consumes;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Consumes({MediaType.APPLICATION_JSON})
@Produces(MediaType.APPLICATION_JSON)
public class ActionsApi {
    private final JiraAuthenticationContext jiraAuthenticationContext;
    private final GlobalPermissionManager globalPermissionManager;
    private final Logger log = LoggerFactory.getLogger(ActionsApi.class);

    public ActionsApi() {
        this.jiraAuthenticationContext = ComponentAccessor.getJiraAuthenticationContext();
        this.globalPermissionManager = ComponentAccessor.getGlobalPermissionManager();
    }

    // Returns a ready 401 response when nobody is logged in, and a 403 response when the user
    // holds neither ADMINISTER nor SYSTEM_ADMIN. It returns null when the request may go on, so
    // callers return any non-null result unchanged.
    protected Response validateReq() {
        ApplicationUser user = jiraAuthenticationContext.getLoggedInUser();
        if (user == null) {
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }
        if (!globalPermissionManager.hasPermission(GlobalPermissionKey.ADMINISTER, user) && !globalPermissionManager.hasPermission(GlobalPermissionKey.SYSTEM_ADMIN, user)) {
            return Response.status(Response.Status.FORBIDDEN).build();
        }

        return null;
    }

    // A new ObjectMapper is built on each call, and any IOException from writing passes to the
    // caller.
    protected String toJson(ActionModel model) throws IOException {
        return new ObjectMapper()
                .writerWithDefaultPrettyPrinter()
                .writeValueAsString(model);
    }


    protected String toJson(Collection<? extends ActionModel> model) throws IOException {
        return new ObjectMapper()
                .writerWithDefaultPrettyPrinter()
                .writeValueAsString(model);
    }
}
