/*
 * Provides two lookups used when configuring post functions. One checks whether an option can be
 * created for a given field, and the other finds a transition's name from a name or id within a
 * named workflow. Both wrap injected workflow helpers and return their result as the entity.
 */
package com.fenvedex.jmwe.rest;

import com.atlassian.jira.workflow.WorkflowManager;
import com.googlecode.jsu.util.WorkflowUtils;
import com.fenvedex.jmwe.plugins.functions.WorkflowTransitionIssueFunction;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("/post-functions")
@Consumes({MediaType.APPLICATION_JSON})
@Produces(MediaType.APPLICATION_JSON)
public class PostFunctionsApi {
    private final WorkflowUtils workflowUtils;
    private final WorkflowManager workflowManager;

    public PostFunctionsApi(final WorkflowUtils workflowUtils, final WorkflowManager workflowManager) {
        this.workflowUtils = workflowUtils;
        this.workflowManager = workflowManager;
    }

    @GET
    @Path("/can-create-option")
    public Response getCanCreateOption(@QueryParam("fieldId") String fieldId) {
        try {
            // Any exception thrown by the check becomes a bare 500 with no message.
            return Response.ok(workflowUtils.canAddAvailableOption(fieldId)).build();
        } catch (Exception e) {
            return Response.serverError().build();
        }
    }

    @GET
    @Path("/transition-name")
    public Response getTransitionName(@QueryParam("transition") String transitionNameOrID, @QueryParam("workflow") final String workflowName) {
        // A new UtilService is built on each request around the injected WorkflowManager. Its
        // exceptions are not caught here and go on to Jersey.
        return Response.ok(new WorkflowTransitionIssueFunction.UtilService(workflowManager).transitionName(transitionNameOrID, workflowName)).build();
    }
}
