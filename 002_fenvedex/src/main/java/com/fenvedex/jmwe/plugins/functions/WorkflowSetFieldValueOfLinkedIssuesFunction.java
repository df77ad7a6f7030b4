/*
 * Backs the editor screens of a post function that sets a field value on linked issues, storing
 * the same kind of settings as the single-issue variant plus a sendNotification flag. Edit runs
 * input then view, so its form has the field choices together with the saved arguments.
 * getDescriptorParams converts the submitted form into string arguments on the FunctionDescriptor,
 * encoding the value, and view reads them back and decodes it. The base class, which is also given
 * the issue link type manager, adds its own input, view and descriptor entries after this class's.
 */
package com.fenvedex.jmwe.plugins.functions;

import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.link.IssueLinkTypeManager;
import com.atlassian.jira.plugin.workflow.WorkflowPluginFunctionFactory;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.googlecode.jsu.util.FieldCollectionsUtils;
import com.googlecode.jsu.util.WorkflowUtils;
import com.fenvedex.jmwe.logging.services.ExecutionLogsService;
import com.opensymphony.workflow.loader.AbstractDescriptor;
import com.opensymphony.workflow.loader.FunctionDescriptor;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WorkflowSetFieldValueOfLinkedIssuesFunction
	extends AbstractConditionalWorkflowFunction
	implements WorkflowPluginFunctionFactory 
{
	
	public static final String VALUE = "value";
    public static final String RAW_VALUE = "rawValue";
    private Logger log = LoggerFactory.getLogger(WorkflowSetFieldValueOfLinkedIssuesFunction.class);

   /*
   * Parameters
   */
  public static final String FIELD = "field";
  public static final String VALUE_TYPE = "valueType";
  public static final String SELECTED_FIELD = "selectedField";
  public static final String FIELD_LIST = "fieldList";
  public static final String COPY_ONLY_IF_NOT_SET = "copyOnlyIfNotSet";
  static final String APPEND_VALUES = "appendValues";
  static final String IGNORE_EMPTY_VALUE = "ignoreEmptyValue";
  static final String SEND_NOTIFICATION = "sendNotification";

  private final FieldCollectionsUtils fieldCollectionsUtils;
  private final WorkflowUtils workflowUtils;

  /**
   * The link type manager is only handed to the base class; this class keeps the two field
   * utilities.
   */
  public WorkflowSetFieldValueOfLinkedIssuesFunction(FieldCollectionsUtils fieldCollectionsUtils,
                                                     WorkflowUtils workflowUtils,
                                                     PluginLicenseManager licenseManager,
                                                     IssueLinkTypeManager issueLinkTypeManager,
                                                     ExecutionLogsService executionLogsService) {
    super(licenseManager, issueLinkTypeManager, executionLogsService);
    this.fieldCollectionsUtils = fieldCollectionsUtils;
    this.workflowUtils = workflowUtils;
  }

  @Override
  @SuppressWarnings("unchecked")
  protected void getVelocityParamsForEdit(Map velocityParams, AbstractDescriptor descriptor) {
    // Input runs before view, so the stored valueType replaces the "template" default for an
    // existing function.
    getVelocityParamsForInput(velocityParams);
    getVelocityParamsForView(velocityParams, descriptor);
    super.getVelocityParamsForEdit(velocityParams, descriptor);
  }

  @Override
  @SuppressWarnings("unchecked")
  protected void getVelocityParamsForInput(Map velocityParams) {
    List<Field> fields = fieldCollectionsUtils.getSettableFields();
    velocityParams.put(FIELD_LIST, Collections.unmodifiableList(fields));
    velocityParams.put(VALUE_TYPE, "template");
    velocityParams.put("userFields", Collections.unmodifiableList(
            fieldCollectionsUtils.getAllSingleUserFields()));
    // Base-class input entries are added after the field lists, so they can overwrite these keys.
    super.getVelocityParamsForInput(velocityParams);
  }

  @Override
  @SuppressWarnings("unchecked")
  protected void getVelocityParamsForView(Map velocityParams, AbstractDescriptor descriptor) {
    velocityParams.put(SELECTED_FIELD, workflowUtils.getFieldFromDescriptor(descriptor, FIELD));

    FunctionDescriptor functionDescriptor = null;

    // The selected field is already resolved before this check, so a descriptor of another type
    // throws only after that lookup.
    if (!(descriptor instanceof FunctionDescriptor)) {
      throw new IllegalArgumentException("Descriptor must be a FunctionDescriptor.");
    }
    functionDescriptor = (FunctionDescriptor) descriptor;
    // Stored arguments are copied as they are, and absent ones as null, except that value is
    // decoded, appendValues may change and sendNotification gets a default.
    velocityParams.put(COPY_ONLY_IF_NOT_SET, functionDescriptor.getArgs().get(COPY_ONLY_IF_NOT_SET));
	String valueType = (String) functionDescriptor.getArgs().get(VALUE_TYPE);
    velocityParams.put(VALUE_TYPE, valueType );
    velocityParams.put("value", Utils.decodeTemplate((String) functionDescriptor.getArgs().get(VALUE)));
    String appendValues = (String) functionDescriptor.getArgs().get(APPEND_VALUES);
    // For example, field=issuelinks with appendValues=no shows appendValues=yes; every other
    // combination passes through.
    if ( "no".equals(appendValues) && "issuelinks".equals(functionDescriptor.getArgs().get(FIELD)) )
    	appendValues = "yes";
    velocityParams.put(APPEND_VALUES, appendValues );
    velocityParams.put(IGNORE_EMPTY_VALUE, functionDescriptor.getArgs().get(IGNORE_EMPTY_VALUE));
    velocityParams.put("createMissingValues", functionDescriptor.getArgs().get("createMissingValues"));
    String sendNotif = (String) functionDescriptor.getArgs().get(SEND_NOTIFICATION);
    // A descriptor with no sendNotification key puts "yes" in the context, while a stored "no"
    // stays "no".
    velocityParams.put("sendNotification", sendNotif == null ? "yes" : sendNotif);
    super.getVelocityParamsForView(velocityParams, descriptor);
  }

  /**
   * Get the map of params which need to be stored in the descriptor
   */
  @Override
  @SuppressWarnings("unchecked")
  public Map<String, String> getDescriptorParams(Map conditionParams) {
    // Each argument has its own try so one missing entry does not stop the rest; field and value
    // are logged and omitted, and every other key gets a default.
    final Map<String, String> params = new HashMap<String, String>();

    try {
      final String sourceField = extractSingleParam(conditionParams, FIELD);
      params.put(FIELD, sourceField);
    } catch (IllegalArgumentException e) {
    	log.warn(e.getMessage(), e);
    }
    try {
        params.put(COPY_ONLY_IF_NOT_SET, extractSingleParam(conditionParams, COPY_ONLY_IF_NOT_SET));
      } catch (IllegalArgumentException e) {
        params.put(COPY_ONLY_IF_NOT_SET, "no");
      }
    try {
      params.put(VALUE_TYPE, extractSingleParam(conditionParams, VALUE_TYPE));
    } catch (IllegalArgumentException e) {
      // When no type is submitted, the rawValue type is stored rather than template.
      params.put(VALUE_TYPE, RAW_VALUE);
    }
    try {
      // getVelocityParamsForView decodes this again; if extraction fails, no value key is written.
      params.put(VALUE, Utils.encodeTemplate(extractSingleParam(conditionParams, VALUE)));
    } catch (IllegalArgumentException e) {
    	log.warn(e.getMessage(), e);
    }
    try {
        params.put(APPEND_VALUES, extractSingleParam(conditionParams, APPEND_VALUES));
      } catch (IllegalArgumentException e) {
        params.put(APPEND_VALUES, "No");
      }
    try {
        params.put(SEND_NOTIFICATION, extractSingleParam(conditionParams, SEND_NOTIFICATION));
      } catch (IllegalArgumentException e) {
        params.put(SEND_NOTIFICATION, "no");
      }
    try {
        params.put(IGNORE_EMPTY_VALUE, extractSingleParam(conditionParams, IGNORE_EMPTY_VALUE));
      } catch (IllegalArgumentException e) {
        params.put(IGNORE_EMPTY_VALUE, "no");
      }
    try {
      params.put("createMissingValues", extractSingleParam(conditionParams, "createMissingValues"));
    } catch (IllegalArgumentException e) {
      params.put("createMissingValues", "no");
    }
    
    // Base-class arguments are merged last and win on any key clash.
    final Map<String, String> conditionlessParams = (Map<String, String>) super.getDescriptorParams(conditionParams);
    params.putAll(conditionlessParams);

    return params;
  }

}
