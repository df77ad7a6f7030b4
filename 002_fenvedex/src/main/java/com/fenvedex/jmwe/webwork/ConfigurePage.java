/*
 * Admin page action that only renders its view and exposes, for the view to read, the app's
 * settings from PreferencesService, the licence's support entitlement number and a link to the
 * workflow list. It accepts GET only and requires WebSudo. Some settings are turned into strings
 * with toString before reaching the view.
 */
package com.fenvedex.jmwe.webwork;

import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.atlassian.sal.api.websudo.WebSudoRequired;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.fenvedex.jmwe.PreferencesService;

import java.net.URI;

@WebSudoRequired
@SupportedMethods(RequestMethod.GET)
public class ConfigurePage extends JiraWebActionSupport {

    private final PreferencesService preferencesService;
    private final PluginLicenseManager licenseManager;

    public ConfigurePage(PreferencesService preferencesService, PluginLicenseManager licenseManager) {
        this.preferencesService = preferencesService;
        this.licenseManager = licenseManager;
    }

    @Override
    protected String doExecute() throws Exception {
        // Nothing to do on GET; the view reads everything through the getters below.
        return "success";
    }

    public String getSEN() {
        // Null when no licence is installed or it has no entitlement number.
        if (licenseManager.getLicense().isDefined()) {
            return licenseManager.getLicense().get().getSupportEntitlementNumber().getOrElse((String) null);
        }
        return null;
    }

    public URI getWorkflowsUri() {
        // Built from the jira.baseurl application property; URI.create throws
        // IllegalArgumentException if the combined text is not a valid URI.
        return URI.create(getApplicationProperties().getText("jira.baseurl")
                + "/secure/admin/workflows/ListWorkflows.jspa");
    }

    public String getThrowExceptions() {
        // Converted with toString so the view gets plain text.
        return preferencesService.getThrowExceptions().toString();
    }

    public String getShowTransitionsTab() {
        return preferencesService.getShowTransitionsTab().toString();
    }

    public int getMaxLogsPerWorkflowExtension() {
        return preferencesService.getMaxLogsPerWorflowExtension();
    }

    public int getMaxErrorLogsPerWorkflowExtension() {
        return preferencesService.getMaxErrorLogsPerWorkflowExtension();
    }

    public String getShowTransitionsTabScript() {
        return preferencesService.getShowTransitionsTabScript();
    }

    public String getWarningWebhookUrl() {
        return preferencesService.getWarningWebhookUrl();
    }

    public String getFailureWebhookUrl() {
        return preferencesService.getFailureWebhookUrl();
    }

    public boolean isSendLogsNotification() {
        return preferencesService.isSendLogsNotification();
    }

    public String getLogType() {
        // The log type is handed to the view as its toString form.
        return preferencesService.getLogType().toString();
    }

    public String getLogRecipientGroups() {
        return preferencesService.getLogRecipientGroups();
    }

    public String getLogRecipients() {
        return preferencesService.getLogRecipients();
    }

    public PreferencesService.Frequency getLogFrequency() {
        return preferencesService.getLogFrequency();
    }

}
