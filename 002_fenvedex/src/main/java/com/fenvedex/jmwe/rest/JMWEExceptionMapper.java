/*
 * Jersey resource filter that acts as both request and response filter for resources naming it in
 * @ResourceFilters. Before a handler runs, it rejects anonymous callers and users lacking both
 * ADMINISTER and SYSTEM_ADMIN by throwing private marker exceptions. After the handler, it fetches
 * the throwable Jersey mapped for the response, if there is one. The nested mapper then turns
 * known exception types into 400, 401, 403 or 404 responses, adding a JSON message body for 400
 * and 404.
 */
package com.fenvedex.jmwe.rest;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.user.ApplicationUser;
import com.sun.jersey.spi.container.ContainerRequest;
import com.sun.jersey.spi.container.ContainerRequestFilter;
import com.sun.jersey.spi.container.ContainerResponse;
import com.sun.jersey.spi.container.ContainerResponseFilter;
import com.sun.jersey.spi.container.ResourceFilter;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.NoSuchElementException;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.ObjectMapper;

public class JMWEExceptionMapper implements ResourceFilter, ContainerRequestFilter, ContainerResponseFilter {

    @Override
    public ContainerRequest filter(ContainerRequest request) {
        // Throwing, rather than returning, stops the handler from running; the nested mapper has
        // matching cases for both marker exceptions.
        ApplicationUser user = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
        if (user == null) {
            throw new UnauthorizedException();
        }
        if (!ComponentAccessor.getGlobalPermissionManager().hasPermission(GlobalPermissionKey.ADMINISTER, user) &&
            !ComponentAccessor.getGlobalPermissionManager().hasPermission(GlobalPermissionKey.SYSTEM_ADMIN, user)
        ) {
            throw new ForbiddenException();
        }
        return request;
    }

    @Override
    public ContainerResponse filter(ContainerRequest request, final ContainerResponse containerResponse) {

        final Method method;
        try {
            // getMappedThrowable is found by reflection on the response's runtime class. If it is
            // missing or cannot be invoked, the response passes through unchanged.
            method = containerResponse.getClass().getMethod("getMappedThrowable");
        } catch (NoSuchMethodException e) {
            return containerResponse;
        }

        final Exception mappedException;
        try {
            mappedException = (Exception) method.invoke(containerResponse);
        } catch (IllegalAccessException | InvocationTargetException e) {
            return containerResponse;
        }

        // The response and its status are replaced only when the mapper recognises the exception
        // type. For any other type the mapper returns null, and Jersey's own response stays.
        if (mappedException != null) {
            final Response mappedResponse = new DefaultExceptionMapper().toResponse(mappedException);
            if (mappedResponse != null) {
                containerResponse.setResponse(mappedResponse);
                containerResponse.setStatus(mappedResponse.getStatus());
            }
        }
        return containerResponse;
    }

    @Override
    public ContainerRequestFilter getRequestFilter() {
        // Returns itself for both roles, so one instance does both request and response filtering.
        return this;
    }

    @Override
    public ContainerResponseFilter getResponseFilter() {
        return this;
    }

    /**
     * Message-less marker exceptions that carry the 401 and 403 outcomes from the request filter
     * to the mapper.
     */
    private static class UnauthorizedException extends RuntimeException {
    }

    private static class ForbiddenException extends RuntimeException {
    }

    private static class DefaultExceptionMapper implements ExceptionMapper<Exception> {
        @Override
        public Response toResponse(Exception e) {
            // Argument and state errors both count as bad input and become 400, while 401 and 403
            // are sent without a body.
            if ((e instanceof IllegalArgumentException) || (e instanceof IllegalStateException)) {
                return Response.status(Response.Status.BAD_REQUEST).entity(wrapMessage(e)).build();
            } else if (e instanceof NoSuchElementException) {
                return Response.status(Response.Status.NOT_FOUND).entity(wrapMessage(e)).build();
            } else if (e instanceof JsonParseException) {
                return Response.status(Response.Status.BAD_REQUEST).entity(wrapMessage(e)).build();
            } else if (e instanceof UnauthorizedException) {
                return Response.status(Response.Status.UNAUTHORIZED).build();
            } else if (e instanceof ForbiddenException) {
                return Response.status(Response.Status.FORBIDDEN).build();
            }
            return null;
        }

        /**
         * Builds {"message": text} with Jackson, where a null message becomes JSON null. If
         * writing fails, the raw message text is sent instead.
         */
        private String wrapMessage(Exception e) {
            final HashMap<String, String> temp = new HashMap<>();
            temp.put("message", e.getMessage());
            try {
                return new ObjectMapper().writeValueAsString(temp);
            } catch (IOException ex) {
                return e.getMessage();
            }
        }
    }
}
