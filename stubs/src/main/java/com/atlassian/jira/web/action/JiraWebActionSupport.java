// Stand-in for Jira's JiraWebActionSupport (the plug-in's host), written for this project from its callers.
package com.atlassian.jira.web.action;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.properties.ApplicationProperties;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Webwork 1's action life cycle as Jira runs it: execute() validates, then calls doExecute(). A redirect is kept. */
public class JiraWebActionSupport {
    protected final org.slf4j.Logger log = org.slf4j.LoggerFactory.getLogger(getClass());
    public static final String SUCCESS = "success";
    public static final String INPUT = "input";
    public static final String ERROR = "error";
    public static final String NONE = "none";

    private final List<String> errorMessages = new ArrayList<>();
    private final Map<String, String> errors = new LinkedHashMap<>();
    private String returnUrl;
    private String redirect;

    public String execute() throws Exception {
        doValidation();
        // Unlike Jira, this stub offers no addError or addErrorMessage, so only an overridden
        // hasAnyErrors returns ERROR.
        if (hasAnyErrors()) {
            return ERROR;
        }
        return doExecute();
    }

    protected void doValidation() {
    }

    protected String doExecute() throws Exception {
        return SUCCESS;
    }

    public String doDefault() throws Exception {
        return INPUT;
    }

    public String getReturnUrl() {
        return returnUrl;
    }

    public void setReturnUrl(String returnUrl) {
        this.returnUrl = returnUrl;
    }

    public String getRedirect(String defaultUrl) {
        return forceRedirect(returnUrl != null ? returnUrl : defaultUrl);
    }

    public String forceRedirect(String url) {
        this.redirect = url;
        return NONE;
    }

    /** The URL the action redirected to, as the browser would follow it. */
    public String getRedirectUrl() {
        return redirect;
    }

    public ApplicationProperties getApplicationProperties() {
        return ComponentAccessor.getComponent(ApplicationProperties.class);
    }

    public boolean hasAnyErrors() {
        return !errorMessages.isEmpty() || !errors.isEmpty();
    }
}
