/*
 * Serves the REST endpoints under /shared-actions that list, read, save, copy, promote and delete
 * shared actions, and that create a shared action from a workflow extension or add one to an
 * existing shared action. Every call goes to SharedActionStorageService, and results return as
 * JSON through the inherited toJson. Reads and deletes take a draft flag choosing the draft or the
 * published copy, and the read, delete, copy and save endpoints turn a NoSuchElementException for
 * an unknown id into 404.
 */
package com.fenvedex.jmwe.rest;

import com.fenvedex.jmwe.sharedextensions.models.SharedActionModel;
import com.fenvedex.jmwe.sharedextensions.services.SharedActionStorageService;
import com.sun.jersey.spi.container.ResourceFilters;

import java.io.IOException;
import java.util.NoSuchElementException;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/shared-actions")
@ResourceFilters(JMWEExceptionMapper.class)
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public class SharedActionsApi extends ActionsApi {

    private final SharedActionStorageService sharedActionStorageService;
    private final Logger log = LoggerFactory.getLogger(SharedActionsApi.class);

    public SharedActionsApi(SharedActionStorageService sharedActionService) {
        this.sharedActionStorageService = sharedActionService;
    }

    /**
     * Both optional flags are inverted or defaulted for the service: with neither sent the call is
     * listAll(true, false); skipUsages=true passes false first, and skipContent=true passes true
     * second.
     */
    @GET
    public Response listSharedActions(@QueryParam("skipUsages") Boolean skipUsages, @QueryParam("skipContent") Boolean skipContent) throws IOException {
        return Response.ok(toJson(sharedActionStorageService.listAll(skipUsages == null || !skipUsages, skipContent != null && skipContent))).build();
    }

    @GET
    @Path("/{actionId}")
    public Response getSharedAction(@PathParam("actionId") String actionId, @QueryParam("draft") boolean isDraft) throws IOException {
        try {
            SharedActionModel sharedAction;

            if (isDraft) {
                sharedAction = sharedActionStorageService.getDraftById(actionId);
            } else {
                sharedAction = sharedActionStorageService.getById(actionId);
            }

            return Response.ok(toJson(sharedAction)).build();
        } catch (NoSuchElementException e) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }
    }

    /**
     * An unknown id is logged and answers 404 with a text message; success answers 204.
     */
    @DELETE
    @Path("/{actionId}")
    public Response deleteSharedAction(@PathParam("actionId") String actionId, @QueryParam("draft") boolean isDraft) {
        try {
            if (isDraft) {
                sharedActionStorageService.deleteDraftById(actionId);
            } else {
                sharedActionStorageService.deleteById(actionId);
            }
        } catch (NoSuchElementException ex) {
            log.error("Action {} does not exist", actionId);
            return Response.status(Response.Status.NOT_FOUND).entity("Action " + actionId + " does not exist").build();
        }
        return Response.noContent().build();
    }

    /**
     * Answers with the model returned by the storage service rather than the one received.
     */
    @PUT()
    public Response upsert(SharedActionModel model) throws IOException {
        SharedActionModel action = sharedActionStorageService.upsert(model);
        return Response.ok(toJson(action)).build();
    }

    /**
     * Only a workflowMode of exactly "draft" selects the draft workflow; any other value passes
     * false. transition and position are primitives, so missing query parameters bind as 0.
     */
    @POST
    @Path("/fromWorkflowExtension")
    public Response createFromWorkflowExtension(@QueryParam("name") String name, @QueryParam("workflowName") String workflowName, @QueryParam("workflowMode") String workflowMode,
            @QueryParam("transition") int transition, @QueryParam("position") int position) throws IOException {
        SharedActionModel action = sharedActionStorageService.createFromWorkflowExtension(name, workflowName, workflowMode.equals("draft"), transition, position);
        return Response.ok(toJson(action)).build();
    }

    /**
     * Takes the same query parameters as the create endpoint, but adds the workflow extension to
     * the shared action named by the path id and answers with the updated action.
     */
    @POST
    @Path("/{actionId}/fromWorkflowExtension")
    public Response addFromWorkflowExtension(@PathParam("actionId") String sharedActionId, @QueryParam("workflowName") String workflowName, @QueryParam("workflowMode") String workflowMode,
            @QueryParam("transition") int transition, @QueryParam("position") int position) throws IOException {
        SharedActionModel action = sharedActionStorageService.addFromWorkflowExtension(sharedActionId, workflowName, workflowMode.equals("draft"), transition, position);
        return Response.ok(toJson(action)).build();
    }

    /**
     * Duplicates the shared action; an unknown id answers 404 with the exception message as body.
     */
    @POST
    @Path("/{actionId}/copy")
    public Response copySharedAction(@PathParam("actionId") String actionId) {
        try {
            sharedActionStorageService.duplicate(actionId);
        } catch (NoSuchElementException e) {
            return Response.status(Response.Status.NOT_FOUND).entity(e.getMessage()).build();
        }
        return Response.noContent().build();
    }

    /**
     * A PUT on an id promotes that shared action's draft to the published copy; an unknown id
     * answers 404.
     */
    @PUT
    @Path("/{actionId}")
    public Response save(@PathParam("actionId") String actionId) {
        try {
            sharedActionStorageService.promoteDraft(actionId);
        } catch (NoSuchElementException ignored) {
            return Response.status(Response.Status.NOT_FOUND).entity("Action " + actionId + " does not exist").build();
        }

        return Response.noContent().build();
    }
}
