/*
 * Exposes shared workflow validators as JSON REST endpoints under /shared-validators, passing each
 * request to the injected storage service and returning its models as pretty-printed JSON strings.
 * Most lookups by id turn the NoSuchElementException the service throws for an unknown id into a
 * 404; the delete endpoint checks for a null result instead. A PUT with a body upserts a
 * validator, while a PUT on an id checks that the validator exists and then promotes its draft.
 * Here a workflow position is a single integer query parameter, not a dotted path.
 */
package com.fenvedex.jmwe.rest;

import com.fenvedex.jmwe.sharedextensions.models.SharedValidatorModel;
import com.fenvedex.jmwe.sharedextensions.services.SharedValidatorStorageService;
import com.sun.jersey.spi.container.ResourceFilters;

import java.io.IOException;
import java.util.Collection;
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

import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/shared-validators")
@ResourceFilters(JMWEExceptionMapper.class)
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public class SharedValidatorsApi {

    private final SharedValidatorStorageService sharedValidatorStorageService;
    private final Logger log = LoggerFactory.getLogger(SharedValidatorsApi.class);

    public SharedValidatorsApi(SharedValidatorStorageService sharedValidatorStorageService) {
        this.sharedValidatorStorageService = sharedValidatorStorageService;
    }

    @GET
    public Response listSharedValidators(@QueryParam("skipUsages") Boolean skipUsages, @QueryParam("skipContent") Boolean skipContent) throws IOException {
        // A missing skipUsages or skipContent is read as false, so the service is called with
        // false for each flag the client leaves out.
        return Response.ok(toJson(sharedValidatorStorageService.listAll(skipUsages != null && skipUsages, skipContent != null && skipContent))).build();
    }

    @GET
    @Path("/{validatorId}")
    public Response getSharedValidator(@PathParam("validatorId") int validatorId) throws IOException {
        try {
            // For an unknown id the service throws NoSuchElementException, which becomes a 404
            // with an empty body.
            final SharedValidatorModel sharedValidator = sharedValidatorStorageService.getById(validatorId);
            return Response.ok(toJson(sharedValidator)).build();
        } catch (NoSuchElementException e) {
            return Response.status(404).build();
        }
    }

    @DELETE
    @Path("/{validatorId}")
    public Response deleteSharedValidator(@PathParam("validatorId") int validatorId) {
        final SharedValidatorModel validator = sharedValidatorStorageService.getById(validatorId);
        // Only a null result from getById takes the 404 branch, which logs the id and returns it
        // in a text body.
        if (validator != null) {
            sharedValidatorStorageService.deleteById(validatorId);
            return Response.ok().build();
        } else {
            log.error("Validator {} does not exist", validatorId);
            return Response.status(404).entity("Validator " + validatorId + " does not exist").build();
        }
    }

    @PUT
    public Response upsert(SharedValidatorModel model) throws IOException {
        // The model returned by the service is serialized, not the request body as sent.
        SharedValidatorModel validator = sharedValidatorStorageService.upsert(model);
        return Response.ok(toJson(validator)).build();
    }

    @POST
    @Path("/{validatorId}/copy")
    public Response copySharedValidator(@PathParam("validatorId") int validatorId) {
        try {
            // Success gives an empty 200. If the service reports an unknown id, the reply is a 404
            // carrying the exception message.
            sharedValidatorStorageService.duplicate(validatorId);
            return Response.ok().build();
        } catch (NoSuchElementException e) {
            return Response.status(404).entity(e.getMessage()).build();
        }
    }

    @PUT
    @Path("/{validatorId}")
    public Response save(@PathParam("validatorId") int validatorId) {
        try {
            // The existence check runs first so that a missing id gives a 404 before promoteDraft
            // runs. Its return value is not used.
            sharedValidatorStorageService.getById(validatorId);
            sharedValidatorStorageService.promoteDraft(validatorId);
        } catch (NoSuchElementException ignored) {
            return Response.status(404).entity("Validator " + validatorId + " does not exist").build();
        }
        return Response.ok().build();
    }

    @POST
    @Path("/fromWorkflowExtension")
    public Response createFromWorkflowExtension(@QueryParam("name") String name, @QueryParam("workflowName") String workflowName, @QueryParam("workflowMode") String workflowMode, @QueryParam("transition") int transition, @QueryParam("position") int position) throws IOException {
        // position is bound directly as an int. workflowMode selects draft only for the exact
        // string "draft".
        final SharedValidatorModel action = sharedValidatorStorageService.createFromWorkflowExtension(name, workflowName, workflowMode.equals("draft"), transition, position);

        return Response.ok(toJson(action)).build();
    }

    @POST
    @Path("/{validatorId}/fromWorkflowExtension")
    public Response addFromWorkflowExtension(@PathParam("validatorId") int sharedValidatorId, @QueryParam("workflowName") String workflowName, @QueryParam("workflowMode") String workflowMode, @QueryParam("transition") int transition, @QueryParam("position") int position) throws IOException {
        // Attaches the extension at the given transition and position to the shared validator from
        // the path, and returns the model the service gives back.
        final SharedValidatorModel action = sharedValidatorStorageService.addFromWorkflowExtension(sharedValidatorId, workflowName, workflowMode.equals("draft"), transition, position);
        return Response.ok(toJson(action)).build();
    }

    /**
     * Each call creates its own ObjectMapper. The Collection overload below serves the list
     * endpoint.
     */
    private String toJson(SharedValidatorModel model) throws IOException {
        return new ObjectMapper().writerWithDefaultPrettyPrinter().writeValueAsString(model);
    }

    private String toJson(Collection<SharedValidatorModel> model) throws IOException {
        return new ObjectMapper().writerWithDefaultPrettyPrinter().writeValueAsString(model);
    }

}
