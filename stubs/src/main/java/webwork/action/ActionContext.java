// Stand-in for Webwork 1's ActionContext (the plug-in's host), written for this project from its callers: the
// request of the action running on this thread, and its parameters.
package webwork.action;

import webwork.action.factory.ParameterMap;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class ActionContext {
    public static final String PARAMETERS = "webwork.action.ActionContext.parameters";
    private static final ThreadLocal<HttpServletRequest> REQUEST = new ThreadLocal<>();
    private static final ThreadLocal<Map<String, String[]>> PARAMETER_MAP = ThreadLocal.withInitial(HashMap::new);

    public static HttpServletRequest getRequest() {
        return REQUEST.get();
    }

    public static void setRequest(HttpServletRequest request) {
        REQUEST.set(request);
    }

    /** The request parameters of the action running on this thread. */
    public static Map getParameters() {
        return PARAMETER_MAP.get();
    }

    /** Sets this thread's request as a browser would send it: a URI and its parameters. */
    public static void setParameters(String requestUri, Map<String, String[]> parameters) {
        PARAMETER_MAP.set(new HashMap<>(parameters));
        REQUEST.set((HttpServletRequest) Proxy.newProxyInstance(ActionContext.class.getClassLoader(),
                new Class<?>[]{HttpServletRequest.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getParameterMap":
                            return PARAMETER_MAP.get();
                        case "getParameter":
                            String[] values = PARAMETER_MAP.get().get((String) args[0]);
                            return values == null || values.length == 0 ? null : values[0];
                        case "getParameterValues":
                            return PARAMETER_MAP.get().get((String) args[0]);
                        case "getRequestURI":
                        case "getServletPath":
                            return requestUri;
                        case "getContextPath":
                            return "";
                        // Other request methods return null here, so one with a primitive return
                        // type throws NullPointerException, unlike a real servlet request.
                        default:
                            return null;
                    }
                }));
    }

    public static ActionContext getContext() {
        return new ActionContext();
    }

    public Object get(String key) {
        return PARAMETERS.equals(key) ? new ParameterMap(PARAMETER_MAP.get()) : null;
    }
}
