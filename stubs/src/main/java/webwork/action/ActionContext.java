// Stand-in for Webwork 1's ActionContext (the plug-in's host), written for this project from its callers: the
// request of the action running on this thread.
package webwork.action;

import javax.servlet.http.HttpServletRequest;

public class ActionContext {
    private static final ThreadLocal<HttpServletRequest> REQUEST = new ThreadLocal<>();

    public static HttpServletRequest getRequest() {
        return REQUEST.get();
    }

    public static void setRequest(HttpServletRequest request) {
        REQUEST.set(request);
    }
}
