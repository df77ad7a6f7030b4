// Stand-in for Jira's REST plug-in module (the plug-in's host): the plug-in's REST resources served by Jersey 1 over
// HTTP on 127.0.0.1, each resource created by the plug-in container; a request's basic-auth user is logged in for it.
package jira.standin;

import com.atlassian.jira.security.JiraAuthenticationContext;
import com.sun.jersey.api.container.httpserver.HttpServerFactory;
import com.sun.jersey.api.core.DefaultResourceConfig;
import com.sun.jersey.core.spi.component.ComponentContext;
import com.sun.jersey.core.spi.component.ioc.IoCComponentProvider;
import com.sun.jersey.core.spi.component.ioc.IoCComponentProviderFactory;
import com.sun.jersey.core.spi.component.ioc.IoCInstantiatedComponentProvider;
import com.sun.jersey.spi.container.ContainerRequest;
import com.sun.jersey.spi.container.ContainerRequestFilter;
import com.sun.jersey.spi.container.ContainerResponse;
import com.sun.jersey.spi.container.ContainerResponseFilter;
import com.sun.net.httpserver.HttpServer;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;

import org.codehaus.jackson.jaxrs.JacksonJaxbJsonProvider;

public class RestServer {
    public static final String BASE_PATH = "/rest/jmwe/1";

    private final HttpServer server;

    public RestServer(PluginContainer container, Users users, JiraAuthenticationContext authContext) throws Exception {
        DefaultResourceConfig config = new DefaultResourceConfig(container.getRestClasses().toArray(new Class<?>[0]));
        config.getSingletons().add(new JacksonJaxbJsonProvider());
        config.getSingletons().add(new UnhandledExceptionMapper());
        config.getContainerRequestFilters().add((ContainerRequestFilter) request -> {
            // The password in the header is never checked, and a name that matches no user leaves
            // the request anonymous, unlike Jira, which rejects failed basic authentication.
            authContext.setLoggedInUser(users.getUserByName(basicAuthUser(request)));
            return request;
        });
        config.getContainerResponseFilters().add((ContainerResponseFilter) (request, response) -> {
            authContext.setLoggedInUser(null);
            return response;
        });
        IoCComponentProviderFactory factory = new IoCComponentProviderFactory() {
            @Override
            public IoCComponentProvider getComponentProvider(Class<?> type) {
                return getComponentProvider(null, type);
            }

            @Override
            public IoCComponentProvider getComponentProvider(ComponentContext context, Class<?> type) {
                if (!container.getRestClasses().contains(type)) {
                    return null;
                }
                return new IoCInstantiatedComponentProvider() {
                    @Override
                    public Object getInstance() {
                        return container.create(type);
                    }

                    @Override
                    public Object getInjectableInstance(Object o) {
                        return o;
                    }
                };
            }
        };
        server = HttpServerFactory.create("http://127.0.0.1:0" + BASE_PATH, config, factory);
        server.start();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private static String basicAuthUser(ContainerRequest request) {
        String header = request.getHeaderValue("Authorization");
        if (header == null || !header.startsWith("Basic ")) {
            return null;
        }
        String decoded = new String(Base64.getDecoder().decode(header.substring(6)), StandardCharsets.UTF_8);
        return decoded.contains(":") ? decoded.substring(0, decoded.indexOf(':')) : decoded;
    }

    /** As Jira's REST module does, an exception the resource leaves unhandled becomes a 500 with its message. */
    static class UnhandledExceptionMapper implements ExceptionMapper<Throwable> {
        @Override
        public Response toResponse(Throwable e) {
            if (e instanceof WebApplicationException) {
                return ((WebApplicationException) e).getResponse();
            }
            return Response.serverError().type(MediaType.APPLICATION_JSON_TYPE)
                    .entity(Collections.singletonMap("message", String.valueOf(e.getMessage()))).build();
        }
    }
}
