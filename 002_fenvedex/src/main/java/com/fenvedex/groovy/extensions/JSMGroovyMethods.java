/*
 * Returns the users of a Jira Service Management customer organization through the adapter held by
 * the shared FieldValueService. A null anywhere on that path, or a null adapter, is reported as
 * UnsupportedOperationException.
 */
package com.fenvedex.groovy.extensions;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.servicedesk.api.organization.CustomerOrganization;
import com.fenvedex.groovy.GroovyExpression;
import com.fenvedex.jsd.adapter.JSDAdapter;
import com.fenvedex.workflow.utils.FieldValueService;

import java.util.Set;

@SuppressWarnings("unused")
public class JSMGroovyMethods {

    /**
     * Uses the FieldValueService shared through GroovyExpression.
     */
    private static FieldValueService getFieldValueService() {
        return GroovyExpression.getFieldValueService();
    }

    public static Set<ApplicationUser> getUsersInOrganization(CustomerOrganization organization) {
        JSDAdapter adapter = null;
        try {
            // A NullPointerException while reaching the adapter is treated as the app being
            // absent.
            adapter = getFieldValueService().jsdAdapterService.getAdapter();
        } catch (NullPointerException exception) {
            throw new UnsupportedOperationException("Jira Service Management not installed. Cannot get users in organization '" + organization + "'");
        }

        // A null adapter gets the same error as a failed lookup.
        if (adapter == null)
            throw new UnsupportedOperationException("Jira Service Management not installed. Cannot get users in organization '" + organization + "'");

        return adapter.getUsersInOrganization(organization);
    }

}
