/*
 * Provides the same three service desk lookups as JSDAdapter3 but calls requestOverrideSecurity
 * and the other API members directly, with no reflection on the query builder. Service calls here
 * return plain values rather than wrappers. Any exception from a lookup becomes defaultValue or
 * null. Components are fetched from OSGi on each call, and the logged-in user from the injected
 * context is passed to request type queries.
 */
package com.fenvedex.jsd.adapter;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.servicedesk.api.ServiceDesk;
import com.atlassian.servicedesk.api.ServiceDeskManager;
import com.atlassian.servicedesk.api.portal.Portal;
import com.atlassian.servicedesk.api.portal.PortalManager;
import com.atlassian.servicedesk.api.requesttype.RequestType;
import com.atlassian.servicedesk.api.requesttype.RequestTypeQuery;
import com.atlassian.servicedesk.api.requesttype.RequestTypeService;
import com.atlassian.servicedesk.api.util.paging.PagedResponse;
import com.atlassian.servicedesk.api.util.paging.SimplePagedRequest;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Optional;

public class JSDAdapter4 implements JSDAdapter {

	private final JiraAuthenticationContext authenticationContext;

	public JSDAdapter4(JiraAuthenticationContext authenticationContext) {
    	this.authenticationContext = authenticationContext;
    }

    /**
     * Returns the request type of the issue wrapped in a CustomerRequestType
     *
     * defaultValue if:
     *  - request type service unavailable
     *  - request type not found or the lookup fails
     */
	@Override
	public Object getRequestType(Issue issue, Object defaultValue) {
        RequestTypeService rts = (RequestTypeService)ComponentAccessor.getOSGiComponentInstanceOfType(RequestTypeService.class);
        if (rts == null) return defaultValue;

		// The query is built outside the try, so only failures of the lookup itself turn into
		// defaultValue; only the first request type found for the issue is used.
		RequestTypeQuery requestTypeQuery = rts.newQueryBuilder().issue(issue.getId()).requestOverrideSecurity(true).build();
		Optional<RequestType> result;
		try {
			result = rts.getRequestTypes(authenticationContext.getLoggedInUser(), requestTypeQuery).findFirst();
		} catch (Exception e) {
			// in case the lookup fails, return the default value
			return defaultValue;
			
		}
		if (result.isPresent())
			return new CustomerRequestType(result.get(), defaultValue);
		else
			return defaultValue;
	}

	@Override
	public String getVpOriginKey(Project project, String requestTypeName) {
	    RequestTypeService rts = (RequestTypeService)ComponentAccessor.getOSGiComponentInstanceOfType(RequestTypeService.class);
	    if (rts == null) return null;

	    ServiceDeskManager sdm = (ServiceDeskManager)ComponentAccessor.getOSGiComponentInstanceOfType(ServiceDeskManager.class);
	    if (sdm == null) return null;

	    ServiceDesk serviceDesk;
	    
	    try {
	    	// The service desk comes back directly here; a thrown exception and a null result both
	    	// lead to null.
	    	serviceDesk = sdm.getServiceDeskForProject(project);
	    } catch (Exception e) {
			// in case the lookup fails, return null
	    	return null;
	    }
	    
	    if (serviceDesk == null) return null;

		// Only one page of at most 1000 request types of the desk is fetched.
		RequestTypeQuery.Builder queryBuilder = rts.newQueryBuilder()
        		.serviceDesk(serviceDesk.getId())
        		.pagedRequest(SimplePagedRequest.paged(0, 1000))
        		.requestOverrideSecurity(true);

        PagedResponse<RequestType> response;
	    try {
	        response = rts.getRequestTypes(authenticationContext.getLoggedInUser(), queryBuilder.build());
	    } catch (Exception e) {
			// in case the lookup fails, return null
	        return null;
	    }

    	if (response == null) return null;

    	// The name match is exact and case-sensitive. The first match returns lowercase project
    	// key, a slash and the type key, e.g. hr/laptop for project HR. A missing or failing
    	// getKey gives null.
    	for (RequestType t : response.getResults()) {
    		if (t.getName().equals(requestTypeName)) {
    		    try {
    		        Method getKey = t.getClass().getMethod("getKey");
    		        return project.getKey().toLowerCase() + "/" + getKey.invoke(t);
    		    } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException ex) {
    		        return null;
    		    }
    		}
    	}

    	return null;
	}

	@Override
	public Portal getPortal(Issue issue) {

		// If PortalManager is unavailable, the call below throws, and the catch turns that into
		// null like any other lookup failure.
		PortalManager portalManager = (PortalManager)ComponentAccessor.getOSGiComponentInstanceOfType(PortalManager.class);

		try {
			return portalManager.getPortalForProject(issue.getProjectObject());
		} catch (Exception e) {
			// in case the lookup fails, return null
			return null;
		}

	}
}
