/*
 * Exposes shared workflow conditions as JSON REST endpoints under /shared-conditions, passing each
 * request to the injected storage service and turning its results into responses. Models and
 * collections are serialized by a fresh pretty-printing Jackson mapper, so the response body is a
 * ready-made JSON string. Lookups by id rely on the service throwing NoSuchElementException to
 * produce 404s. A PUT with a body upserts a condition, while a PUT on an id promotes that
 * condition's draft. The two fromWorkflowExtension endpoints turn a dotted position into a list of
 * integer indexes before calling the service.
 */
package com.fenvedex.jmwe.rest;

import com.fenvedex.jmwe.sharedextensions.models.SharedConditionModel;
import com.fenvedex.jmwe.sharedextensions.services.SharedConditionStorageService;
import com.sun.jersey.spi.container.ResourceFilters;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.stream.Collectors;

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

@Path("/shared-conditions")
@ResourceFilters(JMWEExceptionMapper.class)
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public class SharedConditionsApi {

    private final SharedConditionStorageService sharedConditionStorageService;
    private final Logger log = LoggerFactory.getLogger(SharedConditionsApi.class);

    public SharedConditionsApi(SharedConditionStorageService sharedConditionStorageService) {
        this.sharedConditionStorageService = sharedConditionStorageService;
    }

    @GET
    public Response listSharedConditions(@QueryParam("skipUsages") Boolean skipUsages, @QueryParam("skipContent") Boolean skipContent) throws IOException {
        // A null query flag counts as false, so the service gets false for each flag the client
        // leaves out.
        return Response.ok(toJson(sharedConditionStorageService.listAll(skipUsages != null && skipUsages, skipContent != null && skipContent))).build();
    }

    @GET
    @Path("/{conditionId}")
    public Response getSharedCondition(@PathParam("conditionId") int conditionId) throws IOException {
        try {
            // For an unknown id the service throws NoSuchElementException, which becomes a 404
            // with an empty body.
            final SharedConditionModel sharedCondition = sharedConditionStorageService.getById(conditionId);
            return Response.ok(toJson(sharedCondition)).build();
        } catch (NoSuchElementException e) {
            return Response.status(404).build();
        }
    }

    @DELETE
    @Path("/{conditionId}")
    public Response deleteSharedCondition(@PathParam("conditionId") int conditionId) {
        final SharedConditionModel condition = sharedConditionStorageService.getById(conditionId);
        // Only a null result from getById takes the 404 branch, which logs the id and sends a
        // plain-text message naming it.
        if (condition != null) {
            sharedConditionStorageService.deleteById(conditionId);
            return Response.ok().build();
        } else {
            log.error("Condition {} does not exist", conditionId);
            return Response.status(404).entity("Condition " + conditionId + " does not exist").build();
        }
    }

    @PUT
    public Response upsert(SharedConditionModel model) throws IOException {
        // The model returned by upsert is serialized, not the request body as sent.
        SharedConditionModel condition = sharedConditionStorageService.upsert(model);
        return Response.ok(toJson(condition)).build();
    }

    @POST
    @Path("/{conditionId}/copy")
    public Response copySharedCondition(@PathParam("conditionId") int conditionId) {
        try {
            // The copy itself is not returned. The client gets an empty 200, or a 404 carrying the
            // service's exception message.
            sharedConditionStorageService.duplicate(conditionId);
            return Response.ok().build();
        } catch (NoSuchElementException e) {
            return Response.status(404).entity(e.getMessage()).build();
        }
    }

    @PUT
    @Path("/{conditionId}")
    public Response save(@PathParam("conditionId") int conditionId) {
        try {
            // getById runs first so that an unknown id gives a 404 before promoteDraft is tried.
            // Its return value is not used.
            sharedConditionStorageService.getById(conditionId);
            sharedConditionStorageService.promoteDraft(conditionId);
        } catch (NoSuchElementException ignored) {
            return Response.status(404).entity("Condition " + conditionId + " does not exist").build();
        }
        return Response.ok().build();
    }

    @POST
    @Path("/fromWorkflowExtension")
    public Response createFromWorkflowExtension(@QueryParam("name") String name, @QueryParam("workflowName") String workflowName, @QueryParam("workflowMode") String workflowMode, @QueryParam("transition") int transition, @QueryParam("position") String position) throws IOException {
        // Position is a dot-separated path of indexes, so "2.0.1" becomes [2, 0, 1]. The dot is
        // escaped because split takes a regex. A non-numeric segment makes parseInt throw
        // NumberFormatException.
        final List<Integer> positions = Arrays.stream(position.split("\\.")).map(Integer::parseInt).collect(Collectors.toList());
        // Only the exact, case-sensitive value "draft" passes true. Every other workflowMode
        // passes false.
        final SharedConditionModel action = sharedConditionStorageService.createFromWorkflowExtension(name, workflowName, workflowMode.equals("draft"), transition, positions);

        return Response.ok(toJson(action)).build();
    }

    @POST
    @Path("/{conditionId}/fromWorkflowExtension")
    public Response addFromWorkflowExtension(@PathParam("conditionId") int sharedConditionId, @QueryParam("workflowName") String workflowName, @QueryParam("workflowMode") String workflowMode, @QueryParam("transition") int transition, @QueryParam("position") String position) throws IOException {
        // This uses the same dotted-position parsing as the create endpoint, but adds the
        // extension to the existing shared condition named by the path id.
        final List<Integer> positions = Arrays.stream(position.split("\\.")).map(Integer::parseInt).collect(Collectors.toList());
        final SharedConditionModel action = sharedConditionStorageService.addFromWorkflowExtension(sharedConditionId, workflowName, workflowMode.equals("draft"), transition, positions);

        return Response.ok(toJson(action)).build();
    }

    /**
     * Each call builds a new ObjectMapper. The Collection overload below serves the list endpoint.
     */
    private String toJson(SharedConditionModel model) throws IOException {
        return new ObjectMapper().writerWithDefaultPrettyPrinter().writeValueAsString(model);
    }

    private String toJson(Collection<SharedConditionModel> model) throws IOException {
        return new ObjectMapper().writerWithDefaultPrettyPrinter().writeValueAsString(model);
    }

}
