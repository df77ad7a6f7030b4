/*
 * Builds the configuration side of a link-issues workflow function: it fills Velocity template
 * parameters for the input, edit and view screens and turns submitted form values into the string
 * arguments stored on the workflow descriptor. Edit reuses input and then view, so the view's
 * stored values replace the input defaults. A stored link choice is a "direction:id" string that
 * IssueLinkTypeManager resolves into a display name. JQL and the filter expression are saved
 * through Utils.encodeTemplate and read back through Utils.decodeTemplate, so the two directions
 * must change together. Superclass parameters are merged after this class's own.
 */
package com.fenvedex.jmwe.plugins.functions;

import com.atlassian.gzipfilter.org.apache.commons.lang.StringUtils;
import com.atlassian.jira.issue.link.IssueLinkType;
import com.atlassian.jira.issue.link.IssueLinkTypeManager;
import com.atlassian.jira.plugin.workflow.WorkflowPluginFunctionFactory;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.googlecode.jsu.util.FieldCollectionsUtils;
import com.fenvedex.jmwe.logging.services.ExecutionLogsService;
import com.opensymphony.workflow.loader.AbstractDescriptor;
import com.opensymphony.workflow.loader.FunctionDescriptor;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Workflow function for linking issues
 * <p/>
 */
public class WorkflowLinkIssuesFunction extends AbstractConditionalWorkflowFunction implements WorkflowPluginFunctionFactory {

    /**
     * Descriptor and template keys for the optional Groovy filter; when no useGroovyFilter
     * argument is stored, the view falls back to the superclass's useGroovyCondition and
     * groovyExpression values.
     */
    public static final String USE_GROOVY_FILTER = "useGroovyFilter";
    public static final String FILTER_EXPRESSION = "filterExpression";
    private Logger log = LoggerFactory.getLogger(WorkflowLinkIssuesFunction.class);
    private final static String LINK_TYPE_NAME = "linkTypeName";
    private final static String LINK_TYPES_LIST = "linkTypeList";
    static final String SELECTED_LINK_TYPE = "selectedLinkType";
    static final String INWARD = "inward";
    static final String MAX_ISSUES = "maxIssues";
    static final String JQL = "jql";

    private final IssueLinkTypeManager issueLinkTypeManager;
    private final FieldCollectionsUtils fieldCollectionsUtils;

    public WorkflowLinkIssuesFunction(PluginLicenseManager licenseManager, ExecutionLogsService executionLogsService,
                                      IssueLinkTypeManager issueLinkTypeManager, FieldCollectionsUtils fieldCollectionsUtils) {
        super(licenseManager, executionLogsService);

        this.issueLinkTypeManager = issueLinkTypeManager;

        this.fieldCollectionsUtils = fieldCollectionsUtils;
    }

    @Override
    protected void getVelocityParamsForEdit(Map velocityParams, AbstractDescriptor descriptor) {
        // Input runs first so that view then overwrites its defaults with stored arguments; for
        // example the input default maxIssues of 10 is replaced by the descriptor's stored
        // maxIssues.
        getVelocityParamsForInput(velocityParams);
        getVelocityParamsForView(velocityParams, descriptor);
        super.getVelocityParamsForEdit(velocityParams, descriptor);
    }

    @Override
    protected void getVelocityParamsForInput(Map velocityParams) {
        // Every link type returned by the manager is offered as a choice, and the saved selection
        // refers to one of them by id.
        Collection<IssueLinkType> issueLinkTypes = issueLinkTypeManager.getIssueLinkTypes(true);
        velocityParams.put(LINK_TYPES_LIST, issueLinkTypes);
        velocityParams.put("linkUtil", new LinkUtil());
        // Default shown on the create screen; getDescriptorParams stores the same "10" when no
        // maxIssues is submitted.
        velocityParams.put(MAX_ISSUES, 10);

        velocityParams.put("userFields", Collections.unmodifiableList(fieldCollectionsUtils.getAllSingleUserFields()));
    }

    @Override
    protected void getVelocityParamsForView(Map velocityParams, AbstractDescriptor descriptor) {
        FunctionDescriptor functionDescriptor = null;
        if (!(descriptor instanceof FunctionDescriptor)) {
            throw new IllegalArgumentException("Descriptor must be a FunctionDescriptor.");
        } else {
            functionDescriptor = (FunctionDescriptor) descriptor;
        }

        velocityParams.put(JQL, Utils.decodeTemplate((String) functionDescriptor.getArgs().get(JQL)));
        velocityParams.put(MAX_ISSUES, functionDescriptor.getArgs().get(MAX_ISSUES));

        // Retrieve the link type and direction
        String selectedLinkType = (String) functionDescriptor.getArgs().get(SELECTED_LINK_TYPE);
        velocityParams.put(SELECTED_LINK_TYPE, selectedLinkType);
        if (!StringUtils.isBlank(selectedLinkType)) {
            // selectedLinkType has the form "direction:id": "inward:10001" gives isInwardLink true
            // and id 10001, while any direction other than "inward" (compared case-insensitively)
            // selects the outward name.
            boolean isInwardLink = selectedLinkType.split(":")[0].equalsIgnoreCase(INWARD);
            try {
                Long linkTypeId = new Long(Long.parseLong(selectedLinkType.split(":")[1]));
                IssueLinkType issueLinkType = issueLinkTypeManager.getIssueLinkType(linkTypeId, false);

                // A missing or sub-task link type shows the same placeholder as a non-numeric id
                // caught below.
                if (issueLinkType == null || issueLinkType.isSubTaskLinkType()) {
                    velocityParams.put(LINK_TYPE_NAME, "<i>invalid link type</i>");
                } else {
                    String name = isInwardLink ? issueLinkType.getInward() : issueLinkType.getOutward();
                    velocityParams.put(LINK_TYPE_NAME, name);
                }
            } catch (NumberFormatException nfe) {
                velocityParams.put(LINK_TYPE_NAME, "<i>invalid link type</i>");
            }
        }
        velocityParams.put("linkUtil", new LinkUtil());

        velocityParams.put(USE_GROOVY_FILTER, functionDescriptor.getArgs().get(USE_GROOVY_FILTER));
        velocityParams.put(FILTER_EXPRESSION, Utils.decodeTemplate((String) functionDescriptor.getArgs().get(FILTER_EXPRESSION)));

        // This must run before the fallback below, which reads useGroovyCondition and
        // groovyExpression from what the superclass call puts into the map.
        super.getVelocityParamsForView(velocityParams, descriptor);

        // With no stored useGroovyFilter, the superclass Groovy condition values are shown as the
        // filter, and the condition is then reported as "false" with its expression removed.
        if (velocityParams.get(USE_GROOVY_FILTER) == null) {
            velocityParams.put(USE_GROOVY_FILTER, velocityParams.get("useGroovyCondition"));
            velocityParams.put(FILTER_EXPRESSION, velocityParams.get("groovyExpression"));
            velocityParams.put("useGroovyCondition", "false");
            velocityParams.remove("groovyExpression");
        }
    }

    /**
     * Takes the supplied execution parameters, and extracts the parameters into the format we want
     * to store against this function
     *
     * @param conditionParams Request parameters containing user settings
     * @return map containing the desired contents of the map
     */
    @Override
    public Map<String, String> getDescriptorParams(Map conditionParams) {
        Map<String, String> params = new HashMap<String, String>();

        // A missing link type or JQL is only logged, and that key is left out of the stored args.
        try {
            params.put(SELECTED_LINK_TYPE, extractSingleParam(conditionParams, SELECTED_LINK_TYPE));
        } catch (IllegalArgumentException e) {
            log.warn(e.getMessage(), e);
        }

        try {
            params.put(JQL, Utils.encodeTemplate(extractSingleParam(conditionParams, JQL)));
        } catch (IllegalArgumentException e) {
            log.warn(e.getMessage(), e);
        }

        try {
            params.put(MAX_ISSUES, extractSingleParam(conditionParams, MAX_ISSUES));
        } catch (IllegalArgumentException e) {
            // A missing maxIssues falls back to the same default of 10 that the input screen
            // shows.
            params.put(MAX_ISSUES, "10");
        }

        // Both keys share one try: if useGroovyFilter is present but filterExpression is missing,
        // the flag put above is overwritten with "false" and no expression is stored.
        try {
            params.put(USE_GROOVY_FILTER, extractSingleParam(conditionParams, USE_GROOVY_FILTER));
            params.put(FILTER_EXPRESSION, Utils.encodeTemplate(extractSingleParam(conditionParams, FILTER_EXPRESSION)));
        } catch (IllegalArgumentException e) {

            params.put(USE_GROOVY_FILTER, "false");
        }

        // putAll runs last, so any key that the superclass also returns replaces the value set
        // here.
        params.putAll(super.getDescriptorParams(conditionParams));
        return params;
    }

    @Override
    protected EnumSet<Constraints> getPositionConstraints(FunctionDescriptor functionDescriptor) {
        // The descriptor argument is not consulted, so every instance requests AFTER_CREATE.
        return EnumSet.of(Constraints.AFTER_CREATE);
    }

}
