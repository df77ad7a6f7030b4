/*
 * Configures a workflow condition over an issue's linked issues, holding a minimum and maximum
 * count, an optional Groovy expression, a check-all flag and a mode. New conditions start from the
 * input step's defaults: a minimum of 1 and check-all "yes". The edit step then lays the stored
 * arguments over these defaults through the view step. Saving reads each field from the form, and
 * only the minimum is required. Base-class parameters are merged last.
 */
package com.fenvedex.jmwe.plugins.conditions;

import com.atlassian.jira.issue.link.IssueLinkTypeManager;
import com.atlassian.jira.plugin.workflow.WorkflowPluginConditionFactory;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.fenvedex.jmwe.logging.services.ExecutionLogsService;
import com.fenvedex.jmwe.plugins.functions.Utils;
import com.opensymphony.workflow.loader.AbstractDescriptor;
import com.opensymphony.workflow.loader.ConditionDescriptor;

import java.util.HashMap;
import java.util.Map;

public class WorkflowLinkedIssuesCondition extends BaseWorkflowCondition implements WorkflowPluginConditionFactory{

    private static final String LINK_TYPE_NAME = "linkTypeName";
    private static final String LINK_TYPES_LIST = "linkTypeList";
    
    static final String SELECTED_LINK_TYPE = "selectedLinkType";
    static final String INWARD = "inward";
    
    /**
     * These public keys are used both as form field names and as descriptor argument names.
     */
    public static final String MIN_LINKED_ISSUES = "minLinkedIssues";
    public static final String MAX_LINKED_ISSUES = "maxLinkedIssues";
    
    public static final String GROOVY_EXPRESSION = "groovyExpression";
    
    public static final String CHECK_ALL_LINKED_ISSUES = "checkAllLinkedIssues";
    
    public static final String CONDITION_MODE = "conditionMode";

    public WorkflowLinkedIssuesCondition(PluginLicenseManager licenseManager, IssueLinkTypeManager issueLinkTypeManager, ExecutionLogsService executionLogsService) {
        super(licenseManager, issueLinkTypeManager, executionLogsService);
    }

    @Override
    protected void getVelocityParamsForEdit(Map<String, Object> velocityParams, AbstractDescriptor descriptor) {
        super.getVelocityParamsForEdit(velocityParams, descriptor);
        // Order matters here: the defaults go in first, then the view step overwrites the minimum
        // and check-all entries with the stored arguments, and it writes null when an argument is
        // absent.
        getVelocityParamsForInput(velocityParams);
        getVelocityParamsForView(velocityParams, descriptor);
    }

    @Override
    protected void getVelocityParamsForInput(Map<String, Object> velocityParams) {
        super.getVelocityParamsForInput(velocityParams);
        // The default minimum is an Integer, while the view step puts the stored String in its
        // place.
        velocityParams.put(MIN_LINKED_ISSUES, Integer.valueOf(1));
        velocityParams.put(CHECK_ALL_LINKED_ISSUES, "yes");
    }

    @Override
    protected void getVelocityParamsForView(Map<String, Object> velocityParams, AbstractDescriptor descriptor) {
        super.getVelocityParamsForView(velocityParams, descriptor);
        // Any descriptor that is not a ConditionDescriptor is rejected before its arguments are
        // read.
        if (!(descriptor instanceof ConditionDescriptor)) {
            throw new IllegalArgumentException("Descriptor must be a ConditionDescriptor.");
        } else {
            ConditionDescriptor conditionDescriptor = (ConditionDescriptor) descriptor;
            // The minimum is read here but put last. All stored values are Strings and pass to the
            // template unparsed.
            String minLinkedIssues = (String) conditionDescriptor.getArgs().get(MIN_LINKED_ISSUES);
            velocityParams.put(MAX_LINKED_ISSUES, conditionDescriptor.getArgs().get(MAX_LINKED_ISSUES));
            
            // getDescriptorParams stores the expression encoded with encodeTemplate, and it is
            // decoded here for display.
            velocityParams.put(GROOVY_EXPRESSION, Utils.decodeTemplate((String) conditionDescriptor.getArgs().get(GROOVY_EXPRESSION)));
            
            velocityParams.put(CHECK_ALL_LINKED_ISSUES, conditionDescriptor.getArgs().get(CHECK_ALL_LINKED_ISSUES));
            String conditionMode = (String) conditionDescriptor.getArgs().get(CONDITION_MODE);
            velocityParams.put(CONDITION_MODE, conditionMode);
            
            velocityParams.put(MIN_LINKED_ISSUES, minLinkedIssues);
        }
    }

    @Override
    public Map<String, String> getDescriptorParams(Map<String, Object> formParams) {
        Map<String, String> params = new HashMap<String, String>();
        // The minimum is the only field read outside a try, so when it is missing the exception
        // propagates to the caller.
        params.put(MIN_LINKED_ISSUES, extractSingleParam(formParams, MIN_LINKED_ISSUES));
        try {
            params.put(MAX_LINKED_ISSUES, extractSingleParam(formParams, MAX_LINKED_ISSUES));
        } catch (Exception e) {
            params.put(MAX_LINKED_ISSUES, extractSingleParam(formParams, MAX_LINKED_ISSUES));
        }
        try {
            // The expression is optional, and if reading or encoding it throws, no expression key
            // is stored.
            params.put(GROOVY_EXPRESSION, Utils.encodeTemplate(extractSingleParam(formParams, GROOVY_EXPRESSION)));
        } catch (Exception e) {
        }
        try {
            params.put(CHECK_ALL_LINKED_ISSUES, extractSingleParam(formParams, CHECK_ALL_LINKED_ISSUES));
        } catch (Exception e) {
            // Any failure reading the flag stores "no", so saved arguments always carry this key.
            params.put(CHECK_ALL_LINKED_ISSUES, "no");
        }
        try {
            // The mode is optional and has no default here; on failure the key is simply left out.
            params.put(CONDITION_MODE, extractSingleParam(formParams, CONDITION_MODE));
        } catch (Exception e) {
        }
        // Base-class parameters go in last and override any matching keys.
        params.putAll(super.getDescriptorParams(formParams));
        return params;
    }
}
