/*
 * Builds the configuration screens and stored arguments for a validator driven by a Groovy
 * expression, with an error message, an optional description and an optional field. The Groovy
 * expression is stored through Utils.encodeTemplate and passed to the templates through
 * Utils.decodeTemplate, so both methods must use the matching pair. The edit screen combines the
 * settable-field list from the input step with the stored values from the view step. A field key
 * that cannot be resolved simply leaves the field unselected.
 */
package com.fenvedex.jmwe.plugins.validators;

import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.plugin.workflow.WorkflowPluginValidatorFactory;
import com.atlassian.upm.license.storage.lib.ThirdPartyPluginLicenseStorageManager;
import com.googlecode.jsu.util.FieldCollectionsUtils;
import com.googlecode.jsu.util.WorkflowUtils;
import com.fenvedex.jmwe.plugins.AbstractLicensedWorkflowPluginFactory;
import com.fenvedex.jmwe.plugins.functions.Utils;
import com.opensymphony.workflow.loader.AbstractDescriptor;
import com.opensymphony.workflow.loader.ValidatorDescriptor;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WorkflowGroovyValidator extends AbstractLicensedWorkflowPluginFactory implements
        WorkflowPluginValidatorFactory
{
	public static final String ERROR_MESSAGE = "errorMessage";
	
	static final String GROOVY_EXPRESSION = "groovyExpression";
	
	public static final String SELECTED_FIELD = "selectedField";

    public static final String FIELD_LIST = "fieldList";

    public static final String FIELD = "field";

    private final WorkflowUtils workflowUtils;

    public WorkflowGroovyValidator(WorkflowUtils workflowUtils, ThirdPartyPluginLicenseStorageManager licenseManager, FieldCollectionsUtils fieldCollectionsUtils)
    {
        super(licenseManager);
        this.workflowUtils = workflowUtils;
        this.fieldCollectionsUtils = fieldCollectionsUtils;
    }

	/**
	 * This field is final even though it is declared after the constructor, because the
	 * constructor assigns it.
	 */
	private final FieldCollectionsUtils fieldCollectionsUtils;
	
	protected void getVelocityParamsForEdit(final Map velocityParams, final AbstractDescriptor descriptor)
    {
        getVelocityParamsForInput(velocityParams);
        getVelocityParamsForView(velocityParams, descriptor);
    }

	protected void getVelocityParamsForInput(final Map velocityParams)
    {
        // The template gets the settable fields in a read-only wrapper, so it cannot change the
        // list it is handed.
        List<Field> fields = fieldCollectionsUtils.getSettableFields();
        velocityParams.put(FIELD_LIST, Collections.unmodifiableList(fields));
    }

	protected void getVelocityParamsForView(final Map velocityParams, AbstractDescriptor descriptor)
    {
		ValidatorDescriptor validatorDescriptor = (ValidatorDescriptor) descriptor;
		final Map args = validatorDescriptor.getArgs();

        velocityParams.put(ERROR_MESSAGE, args.get("errorMessage"));
        // This reverses the encodeTemplate call in getDescriptorParams, so the template shows the
        // expression as the user typed it.
        velocityParams.put(GROOVY_EXPRESSION, Utils.decodeTemplate((String) args.get("groovyExpression")));
        velocityParams.put("scriptDescription", args.get("scriptDescription"));

        // Any exception while resolving the stored key removes SELECTED_FIELD, so the template
        // sees no selection rather than a broken one.
        try {
            velocityParams.put(SELECTED_FIELD, workflowUtils.getFieldFromKey((String) args.get("field")));
        } catch (Exception e) {
            velocityParams.remove(SELECTED_FIELD);
        }
	}

	public Map getDescriptorParams(final Map formParams)
    {
        // This starts from an empty map rather than the superclass's map, so only the keys written
        // below are stored.
        final Map params = new HashMap();
        // The error message and the expression have no catch, so a failure extracting either of
        // them reaches the caller. The description and the field are optional and are left out
        // when missing.
        final String strErrorMessage = extractSingleParam(formParams, "errorMessage");
        params.put(ERROR_MESSAGE, strErrorMessage);
        params.put(GROOVY_EXPRESSION, Utils.encodeTemplate(extractSingleParam(formParams, GROOVY_EXPRESSION)));
        try{
        String sDescription = extractSingleParam(formParams, "scriptDescription");
        params.put("scriptDescription", sDescription);
        }catch(IllegalArgumentException e) {}
        try {
            final String sourceField = extractSingleParam(formParams,  FIELD);
            params.put(FIELD, sourceField);
        }
        catch (IllegalArgumentException e) {
        }
		return params;
	}

}
