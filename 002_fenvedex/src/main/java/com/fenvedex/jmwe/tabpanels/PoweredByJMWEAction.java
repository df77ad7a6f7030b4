/*
 * Issue tab panel entry that renders the descriptor's "footer" view, passing the absolute base URL
 * as contextPath; it reports no time and is kept out of the all-actions tab.
 */
package com.fenvedex.jmwe.tabpanels;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.plugin.issuetabpanel.IssueAction;
import com.atlassian.jira.plugin.issuetabpanel.IssueTabPanelModuleDescriptor;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class PoweredByJMWEAction implements IssueAction {

    protected final IssueTabPanelModuleDescriptor descriptor;

    public PoweredByJMWEAction(IssueTabPanelModuleDescriptor descriptor) {
        this.descriptor = descriptor;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.atlassian.jira.plugin.issuetabpanel.IssueAction#getHtml()
     */
    public String getHtml() {
        // populate velocity parameters
        Map params = new HashMap<>();
        // Looked up through the OSGi component accessor on every render rather than held in a
        // field.
        ApplicationProperties props = ComponentAccessor.getOSGiComponentInstanceOfType(ApplicationProperties.class);
        // Absolute mode gives the full base URL, so links in the footer work from any page path.
        params.put("contextPath", props.getBaseUrl(UrlMode.ABSOLUTE));

        return descriptor.getHtml(
                "footer",
                params
        );
    }

    /*
     * (non-Javadoc)
     *
     * @see com.atlassian.jira.plugin.issuetabpanel.IssueAction#getTimePerformed()
     */
    public Date getTimePerformed() {
        // This entry has no time of its own.
        return null;
    }

    /**
     * Returning false keeps the footer out of the combined "All" tab.
     */
    public boolean isDisplayActionAllTab() {
        return false;
    }

}
