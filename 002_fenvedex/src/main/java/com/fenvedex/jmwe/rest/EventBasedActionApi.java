/*
 * Serves admin-only create, read, update and delete operations on event-based actions under
 * /event-actions, handing storage to EventBasedActionStorageService. Each handler first calls the
 * inherited validateReq and returns its 401 or 403 response if it is non-null. It then calls the
 * service and turns a NoSuchElementException into a 404. Reads return pretty-printed JSON built by
 * toJson, while changes that have nothing to return answer 204. A draft query flag chooses between
 * an action's draft and its saved copy, and a PUT on an action id promotes that action's draft.
 */
package com.fenvedex.jmwe.rest;

import com.fenvedex.jmwe.actions.models.EventBasedActionModel;
import com.fenvedex.jmwe.actions.services.EventBasedActionStorageService;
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

/**
 * JMWEExceptionMapper wraps every handler here. Its request filter repeats the admin check by
 * throwing, and its response filter turns a mapped exception that escapes a handler into a status
 * response.
 */
@Path("/event-actions")
@ResourceFilters(JMWEExceptionMapper.class)
@Consumes({MediaType.APPLICATION_JSON})
@Produces(MediaType.APPLICATION_JSON)
public class EventBasedActionApi extends ActionsApi {

    private final EventBasedActionStorageService eventsActionService;
    private final Logger log = LoggerFactory.getLogger(EventBasedActionApi.class);

    public EventBasedActionApi(EventBasedActionStorageService eventsActionService) {
        this.eventsActionService = eventsActionService;
    }

    @GET
    public Response listEventBasedActions() throws IOException {
        Response validatedReq = validateReq();
        if (validatedReq != null) {
            return validatedReq;
        }
        // Lists every stored action, and the collection from listAll is written out as one JSON
        // array.
        return Response.ok(toJson(eventsActionService.listAll())).build();
    }

    @GET
    @Path("/{actionId}")
    public Response getEventBasedAction(@PathParam("actionId") String actionId,
                                        @QueryParam("draft") boolean isDraft) throws IOException {
        Response validatedReq = validateReq();
        if (validatedReq != null) {
            return validatedReq;
        }
        try {
            final EventBasedActionModel eventBasedAction;
            // When the draft parameter is left out, the boolean is false and the saved action is
            // read; draft=true reads the draft instead.
            if (isDraft) {
                eventBasedAction = eventsActionService.getDraftById(actionId);
            } else {
                eventBasedAction = eventsActionService.getById(actionId);
            }
            return Response.ok(toJson(eventBasedAction)).build();
        } catch (NoSuchElementException e) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }
    }

    @DELETE
    @Path("/{actionId}")
    public Response deleteEventBasedAction(@PathParam("actionId") String actionId,
                                           @QueryParam("draft") boolean isDraft) {
        Response validatedReq = validateReq();
        if (validatedReq != null) {
            return validatedReq;
        }
        try {
            if (isDraft) {
                eventsActionService.deleteDraftById(actionId);
            } else {
                eventsActionService.deleteById(actionId);
            }
        } catch (NoSuchElementException ex) {
            // Logs the miss and sends a plain-text message with the 404, whereas the GET handler
            // sends an empty 404.
            log.error("Action {} does not exist", actionId);
            return Response.status(Response.Status.NOT_FOUND).entity("Action " + actionId + " does not exist").build();
        }
        return Response.noContent().build();
    }

    @PUT
    public Response upsert(EventBasedActionModel model) throws IOException {
        final Response validatedReq = validateReq();
        if (validatedReq != null) {
            return validatedReq;
        }

        // Responds with the model the service returns rather than the request body, so the client
        // sees the stored result.
        final EventBasedActionModel action = eventsActionService.upsert(model);
        return Response.ok(toJson(action)).build();
    }

    @POST
    @Path("/{actionId}/copy")
    public Response copyEventBasedAction(@PathParam("actionId") String actionId) {
        final Response validatedReq = validateReq();
        if (validatedReq != null) {
            return validatedReq;
        }
        try {
            // The new copy is not returned, so the client has to list or fetch again to see it.
            eventsActionService.duplicate(actionId);
        } catch (final NoSuchElementException e) {
            return Response.status(Response.Status.NOT_FOUND)
                    .entity(e.getMessage()).build();
        }
        return Response.noContent().build();
    }

    @POST
    @Path("/{actionId}/toggle")
    public Response toggleEventBasedAction(@PathParam("actionId") String actionId) {
        final Response validatedReq = validateReq();
        if (validatedReq != null) {
            return validatedReq;
        }

        try {
            // Reads the saved, non-draft action, flips its enable flag and writes the whole model
            // back through upsert.
            final EventBasedActionModel action = eventsActionService.getById(actionId);
            action.setEnable(!action.isEnable());
            eventsActionService.upsert(action);
        } catch (final NoSuchElementException e) {
            return Response.status(Response.Status.NOT_FOUND)
                    .entity(e.getMessage()).build();
        }
        return Response.noContent().build();
    }

    @PUT
    @Path("/{actionId}")
    public Response save(@PathParam("actionId") String actionId) {
        final Response validatedReq = validateReq();
        if (validatedReq != null) {
            return validatedReq;
        }

        try {
            // Takes no body and asks the service to make the stored draft the saved version. When
            // promoteDraft throws NoSuchElementException, the answer is a 404 with a message.
            eventsActionService.promoteDraft(actionId);
        } catch (NoSuchElementException ignored) {
            return Response.status(Response.Status.NOT_FOUND).entity("Action " + actionId + " does not exist").build();
        }
        return Response.noContent().build();
    }
}
