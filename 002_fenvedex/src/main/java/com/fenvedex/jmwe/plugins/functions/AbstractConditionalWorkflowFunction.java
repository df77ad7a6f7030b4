/*
 * Adds an optional Groovy-expression guard to workflow functions by reading and writing two
 * descriptor args on top of the base function's own. When saving, getDescriptorParams keeps the
 * flag and the encoded expression only if the flag is "yes" and the trimmed expression is
 * non-empty. In every other case it writes the disabled pair. When viewing, the stored expression
 * is decoded back with Utils.decodeTemplate, so encode and decode must stay a matching pair.
 */
package com.fenvedex.jmwe.plugins.functions;

import com.atlassian.jira.issue.link.IssueLinkTypeManager;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.fenvedex.jmwe.logging.services.ExecutionLogsService;
import com.opensymphony.workflow.loader.AbstractDescriptor;
import com.opensymphony.workflow.loader.FunctionDescriptor;

import java.util.Map;

public abstract class AbstractConditionalWorkflowFunction extends AbstractWorkflowFunction {


    // the older constructor form, which some factories still use
    protected AbstractConditionalWorkflowFunction(final PluginLicenseManager licenseManager) {
        super(licenseManager);
    }

    protected AbstractConditionalWorkflowFunction(final PluginLicenseManager licenseManager,
                                                  final ExecutionLogsService executionLogsService) {
        super(licenseManager, executionLogsService);
    }

    protected AbstractConditionalWorkflowFunction(final PluginLicenseManager licenseManager,
                                                  final IssueLinkTypeManager issueLinkTypeManager,
                                                  final ExecutionLogsService executionLogsService) {
        super(licenseManager, issueLinkTypeManager, executionLogsService);
    }

    /**
     * Keys shared by the form fields and the descriptor args.
     */
    static final String USE_GROOVY_CONDITION = "useGroovyCondition";
    static final String GROOVY_EXPRESSION = "groovyExpression";

    @Override
    protected void getVelocityParamsForView(final Map<String, Object> velocityParams,
                                            final AbstractDescriptor abstractDescriptor) {
        // The flag is passed as stored: "yes" when enabled, "false" when disabled.
        velocityParams.put(USE_GROOVY_CONDITION, ((FunctionDescriptor) abstractDescriptor).getArgs().get(USE_GROOVY_CONDITION));
        velocityParams.put(GROOVY_EXPRESSION,
                Utils.decodeTemplate((String) ((FunctionDescriptor) abstractDescriptor).getArgs().get(GROOVY_EXPRESSION)));
        super.getVelocityParamsForView(velocityParams, abstractDescriptor);
    }

    @Override
    public Map<String, ?> getDescriptorParams(Map<String, Object> stringObjectMap) {
        // The base params are reused as a string map, and the Groovy entries are added to or
        // overwrite them.
        Map<String, String> params = (Map<String, String>) super.getDescriptorParams(stringObjectMap);
        try {
            String useGroovyCondition = extractSingleParam(stringObjectMap, USE_GROOVY_CONDITION);
            // Trimming means an expression of only whitespace counts as empty.
            String groovyExpression = extractSingleParam(stringObjectMap, GROOVY_EXPRESSION).trim();
            // Example: flag "yes" with expression "  " trims to "", so the disabled pair is saved;
            // flag "yes" with "x > 1" saves "yes" and the encoded "x > 1".
            if (("yes".equals(useGroovyCondition)) && !groovyExpression.isEmpty()) {
                params.put(USE_GROOVY_CONDITION, useGroovyCondition);
                params.put(GROOVY_EXPRESSION, Utils.encodeTemplate(groovyExpression));
            } else {
                setNoConditionalExecution(params);
            }
        } catch (IllegalArgumentException e) {
            setNoConditionalExecution(params);
        }
        return params;
    }

    /**
     * The disabled state is always an empty expression with flag "false", so the view never sees
     * an expression that is left over from before.
     */
    private void setNoConditionalExecution(Map<String, String> descriptorParams) {
        descriptorParams.put(GROOVY_EXPRESSION, "");
        descriptorParams.put(USE_GROOVY_CONDITION, "false");
    }

}
