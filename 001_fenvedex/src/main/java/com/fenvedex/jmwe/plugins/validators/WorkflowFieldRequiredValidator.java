/*
 * Supplies the Velocity parameters and stored arguments for a workflow validator configured with a
 * list of field keys and an error message. The view and edit screens read the keys either from the
 * "hidFieldsList" argument ("@@"-separated) or from "fieldKey", and turn each key into a display
 * name through FieldManager. getDescriptorParams goes the other way: it copies the form's "field"
 * and "errorMessage" into the stored arguments and sets "hidFieldsList" to null. After a save,
 * later views therefore fall back to "fieldKey".
 */
package com.fenvedex.jmwe.plugins.validators;

import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.upm.license.storage.lib.ThirdPartyPluginLicenseStorageManager;
import com.opensymphony.workflow.loader.AbstractDescriptor;
import com.opensymphony.workflow.loader.ValidatorDescriptor;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class WorkflowFieldRequiredValidator extends BaseWorkflowValidator
{
    public static final String FIELDKEY = "fieldKey";
    public static final String SELECTED_FIELD = "selectedField";
    public static final String ERROR_MESSAGE = "errorMessage";
    private final FieldManager fieldManager;

    public WorkflowFieldRequiredValidator(ThirdPartyPluginLicenseStorageManager licenseManager, FieldManager fieldManager)
    {
        super(licenseManager);
        this.fieldManager = fieldManager;
    }

    /**
     * Input parameters are added before view parameters, so the edit form shows the stored
     * configuration.
     */
    protected void getVelocityParamsForEdit(Map velocityParams, AbstractDescriptor descriptor)
    {
        getVelocityParamsForInput(velocityParams);
        getVelocityParamsForView(velocityParams, descriptor);
    }

    /**
     * No choice lists are needed for this validator, so the input screen adds nothing.
     */
    protected void getVelocityParamsForInput(Map velocityParams)
    {
    }

    protected void getVelocityParamsForView(Map velocityParams, AbstractDescriptor descriptor)
    {
        ValidatorDescriptor validatorDescriptor = (ValidatorDescriptor) descriptor;
        Map args = validatorDescriptor.getArgs();
        //for editing a validator we need to get the actual fieldKeys
        // instead of the field's names
        String strFields = (String) args.get("hidFieldsList");

        // An empty or missing "hidFieldsList" makes the code use "fieldKey" instead, which holds a
        // comma-separated list in the same format.
        if(!org.apache.commons.lang3.StringUtils.isEmpty(strFields))
        {
            // For example, "a@@b@@" becomes "a,b," and then "a,b". Only one trailing comma is
            // removed.
            strFields = strFields.replaceAll("@@", ",");
            if (strFields.endsWith(","))
                strFields = strFields.substring(0, strFields.length() - 1);

        }
        else
            strFields = (String) args.get("fieldKey");

        // "field" carries the raw comma-joined keys, or null, to the edit form, while "fields"
        // below carries the readable names.
        velocityParams.put("field", strFields);
        if(strFields != null)
        {
            StringBuilder sb = new StringBuilder();
            boolean bFirst = true;
            // Keys are not trimmed. For "k1,k2" where k2 is unknown, the result is "<name of k1>,
            // Invalid field (k2)".
            for (String fieldKey : strFields.split(","))
            {
                if(bFirst)
                {
                    bFirst = false;
                }else
                    sb.append(", ");
                // An unknown key gives a placeholder in the text instead of failing the whole
                // view.
                Field f = fieldManager.getField(fieldKey);
                if (f == null)
                    sb.append("Invalid field (" + fieldKey +")");
                else
                    sb.append(f.getName());

            }
            velocityParams.put("fields", sb.toString());
        }else
            velocityParams.put("fields", "No field specified");

        velocityParams.put("errorMessage", args.get("errorMessage"));
        super.getVelocityParamsForView(velocityParams, descriptor);
    }

    public Map<String, String> getDescriptorParams(Map formParams)
    {
        Map<String, String> params = super.getDescriptorParams(formParams);

        // Each optional form value is caught separately. When extractSingleParam throws
        // IllegalArgumentException, that key is simply not written.
        try
        {
            String strErrorMessage = extractSingleParam(formParams, "errorMessage");
            params.put("errorMessage", strErrorMessage);
        }
        catch (IllegalArgumentException e) { }
        try
        {
            String sourceField = extractSingleParam(formParams, "field");
            params.put("fieldKey", sourceField);
        }
        catch (IllegalArgumentException e) { }

        // The null value makes StringUtils.isEmpty true in the view, which switches it to
        // "fieldKey" as the single source of keys.
        params.put("hidFieldsList", null);
        return params;
    }

}
