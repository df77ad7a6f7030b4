package com.fenvedex.jmwe.plugins;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;
import com.opensymphony.module.propertyset.PropertySet;

import java.util.Map;

/**
 * Contract for the run-as-user and user-test features of workflow functions. The maps are raw
 * types, so implementations cast keys and values themselves. executeUserTests reports problems
 * through the returned ErrorCollection, and getRunAsUser gets the current user and issue to choose
 * from.
 */
public interface GenericUserService {
    /**
     * Gets the descriptor parameters for a function.
     * 
     * @param stringObjectMap the map in which the user provided params are passed.
     * @return descriptor args to be passed to the descriptors constructor
     */
    Map<String, String> getDescriptorParams(Map stringObjectMap);

    /**
     * Gets the velocity parameters which will be passed to the velocity template used to view anexisting instance of
     * this object in the workflow.
     * @param velocityParams the map in which the parameters are provided.
     */
    Map getVelocityParamsForView(Map velocityParams);

    /**
     * Runs the user tests for the given issue.
     *
     * @param issue         the issue.
     * @param transientVars the map of variables which are passed between functions in a workflow.
     * @param args          the map of parameters which are passed to the function.
     * @param ps            the props from the function descriptor.
     */
    ErrorCollection executeUserTests(Issue issue, Map transientVars, Map args, PropertySet ps);


    /**
     * Gets the user picker type for the given user type.
     *
     * @param userType the user type.
     */
    String getUserPickerType(String userType);

    /**
     * Gets the user as which the function should be executed.
     *
     * @return user to run post function as.
     */
    ApplicationUser getRunAsUser(Map transientVars, Map args, PropertySet ps, ApplicationUser currentUser, MutableIssue issue);
}
