/*
 * Looks up service desk data for Jira issues and projects: an issue's request type, an origin key
 * built from a project and a request type name, and the portal of an issue's project. Each method
 * fetches the service desk components from OSGi on every call. It returns null or the caller's
 * default when a component, method or result is missing. Where an API member may be absent at
 * runtime, the code catches the linkage error or uses reflection and falls back to another call.
 * Queries that need a user get the logged-in user from the injected authentication context.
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
import com.atlassian.servicedesk.api.portal.PortalService;
import com.atlassian.servicedesk.api.requesttype.RequestType;
import com.atlassian.servicedesk.api.requesttype.RequestTypeQuery;
import com.atlassian.servicedesk.api.requesttype.RequestTypeService;
import com.atlassian.servicedesk.api.util.paging.PagedResponse;
import com.atlassian.servicedesk.api.util.paging.SimplePagedRequest;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class JSDAdapter3 implements JSDAdapter {

	/**
	 * The user from this context is read only when a query runs, so each call uses whoever is
	 * logged in at that moment.
	 */
	private final JiraAuthenticationContext authenticationContext;

	public JSDAdapter3(JiraAuthenticationContext authenticationContext) {
    	this.authenticationContext = authenticationContext;
    }

    /**
     * Returns the request type of the issue wrapped in a CustomerRequestType
     *
     * defaultValue if:
     *  - request type service unavailable
     *  - request type not found
     */
	@SuppressWarnings("unchecked")
	@Override
	public Object getRequestType(Issue issue, Object defaultValue) {
        // A null service means the component is not available, and defaultValue comes back
        // unchanged.
        RequestTypeService rts = (RequestTypeService)ComponentAccessor.getOSGiComponentInstanceOfType(RequestTypeService.class);
        if (rts == null) return defaultValue;

        try {

			// The override-security lookup returns a wrapper whose getOrNull yields the request
			// type or null; a found type is wrapped together with defaultValue.
			RequestType requestType = (RequestType) rts.getRequestTypeForIssueOverrideSecurity(issue).getOrNull();
			if (requestType == null) return defaultValue;

			return new CustomerRequestType(requestType, defaultValue);
            
        } catch (NoSuchMethodError ex) {
            // getRequestTypeForIssueOverrideSecurity is not available
            // So we need to use reflection to call this method after the query was built        
            RequestTypeQuery.Builder builder = rts.newQueryBuilder().issue(issue.getId());
            
            // requestOverrideSecurity is called by reflection so this path still runs where the
            // builder lacks that method; that case lands in the catch below and yields
            // defaultValue.
            try {
                Method requestOverrideSecurity = builder.getClass().getMethod("requestOverrideSecurity", Boolean.class);
                requestOverrideSecurity.invoke(builder, true);
                
                PagedResponse<RequestType> pagedResponse = (PagedResponse) rts.getRequestTypes(authenticationContext.getLoggedInUser(), builder.build()).getOrNull();
                if (pagedResponse == null) return defaultValue;
            
                // An absent response and an empty result both give defaultValue; otherwise the
                // first request type found is wrapped.
                if (!pagedResponse.findFirst().isPresent()) return defaultValue;

                return new CustomerRequestType(pagedResponse.findFirst().get(), defaultValue);
                
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException ex2) {
                // shouldn't occur, but continue
                return defaultValue;            
            }
        }
	}

	@SuppressWarnings("unchecked")
	@Override
	public String getVpOriginKey(Project project, String requestTypeName) {
	    // Returns null when either service, the project's service desk or the query result is
	    // missing; otherwise it scans that desk's request types for an exact, case-sensitive name
	    // match.
	    RequestTypeService rts = (RequestTypeService)ComponentAccessor.getOSGiComponentInstanceOfType(RequestTypeService.class);
	    if (rts == null) return null;
	    
	    ServiceDeskManager sdm = (ServiceDeskManager)ComponentAccessor.getOSGiComponentInstanceOfType(ServiceDeskManager.class);
	    if (sdm == null) return null;
	    
		ServiceDesk serviceDesk = (ServiceDesk) sdm.getServiceDeskForProject(project).getOrNull();
	    if (serviceDesk == null) return null;
	    
        // Only one page of at most 1000 request types is requested, so a matching type beyond that
        // page is not found and the method returns null.
        RequestTypeQuery.Builder queryBuilder = rts.newQueryBuilder()
        		.serviceDesk(serviceDesk.getId())
        		.pagedRequest(SimplePagedRequest.paged(0, 1000));
        
        try {
            // If the builder has no requestOverrideSecurity method, the query still runs, just
            // without that flag.
            Method requestOverrideSecurity = queryBuilder.getClass().getMethod("requestOverrideSecurity", Boolean.class);
            requestOverrideSecurity.invoke(queryBuilder, true);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException ex2) {
            // ignore
        }
        
    	PagedResponse<RequestType> pagedResponse = (PagedResponse) rts.getRequestTypes(authenticationContext.getLoggedInUser(), queryBuilder.build()).getOrNull();
    	if (pagedResponse == null) return null;
    	
    	for (RequestType t : pagedResponse.getResults()) {
    		// The first type with that exact name wins. Its key is read by reflection, so project
    		// key HR and type key laptop give hr/laptop. A matching type whose class has no public
    		// getKey gives null rather than moving on to the next type.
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
 	    try {
    		// PortalManager is tried first. If its class cannot be linked, PortalService is used
    		// with the logged-in user, and null is returned when neither can be linked.
    		PortalManager portalManager = (PortalManager)ComponentAccessor.getOSGiComponentInstanceOfType(PortalManager.class);
        	return (Portal) portalManager.getPortalForProject(issue.getProjectObject()).getOrNull();
    	} catch (NoClassDefFoundError e) {  // PortalManager not available, fall back to PortalService
			try {
				PortalService portalService = (PortalService)ComponentAccessor.getOSGiComponentInstanceOfType(PortalService.class);
				return (Portal) portalService.getPortalForProject(authenticationContext.getLoggedInUser(), issue.getProjectObject()).getOrNull();
			} catch (NoClassDefFoundError e1) {
				return null;
			}
		}
	}

	
	
}
