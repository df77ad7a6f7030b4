/*
 * Runs a saved group of validators as one workflow validator: doValidate reads the group id from
 * the descriptor args, loads the group from SharedValidatorStorageService, turns each stored
 * configuration into a ValidatorDescriptor and runs them all through a JMWEBasicWorkflow. The
 * errors it gets back are split in two: messages keyed by field id are attached to the matching
 * Jira field, and the rest are reported without a field, both through the inherited
 * setExceptionMessage. Field errors whose id matches no known field are only logged.
 */
package com.fenvedex.jmwe.plugins.validators;

import com.atlassian.jira.issue.fields.Field;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.googlecode.jsu.util.FieldCollectionsUtils;
import com.googlecode.jsu.util.WorkflowUtils;
import com.fenvedex.groovy.ScriptManager;
import com.fenvedex.jmwe.actions.JMWEBasicWorkflow;
import com.fenvedex.jmwe.actions.JMWEWorkflowDescriptorUtil;
import com.fenvedex.jmwe.logging.LogManager;
import com.fenvedex.jmwe.logging.LogManagerFactory;
import com.fenvedex.jmwe.logging.services.ExecutionLogsService;
import com.fenvedex.jmwe.sharedextensions.models.SharedValidatorModel;
import com.fenvedex.jmwe.sharedextensions.services.SharedValidatorStorageService;
import com.fenvedex.jsd.adapter.JSDAdapterService;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.WorkflowException;
import com.opensymphony.workflow.loader.ValidatorDescriptor;

import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class SharedValidator extends GenericValidator {

    /**
     * Source of the group definition, read only by id in doValidate.
     */
    private final SharedValidatorStorageService sharedValidatorStorageService;
    protected final LogManager logManager;

    protected SharedValidator(WorkflowUtils workflowUtils,
                              FieldCollectionsUtils fieldCollectionsUtils,
                              PluginLicenseManager licenseManager,
                              ScriptManager scriptManager,
                              JSDAdapterService jsdAdapterService,
                              LogManagerFactory logManagerFactory,
                              ExecutionLogsService executionLogsService,
                              SharedValidatorStorageService sharedValidatorStorageService) {
        super(
                workflowUtils,
                fieldCollectionsUtils,
                licenseManager,
                scriptManager,
                jsdAdapterService,
                logManagerFactory,
                executionLogsService);
        this.sharedValidatorStorageService = sharedValidatorStorageService;
        logManager = logManagerFactory.getInstance();
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void doValidate(Map transientVars, Map args, PropertySet ps) throws WorkflowException {
        String sharedValidatorId = (String) args.get("shared-validator-id");
        // A missing, empty or whitespace-only id stops validation before any lookup; a non-numeric
        // id passes this check but makes Integer.parseInt below throw NumberFormatException.
        if (StringUtils.isBlank(sharedValidatorId)) {
            throw new IllegalArgumentException("Error while executing validator: Shared validator id is null");
        }

        SharedValidatorModel sharedValidatorModel = sharedValidatorStorageService.getById(Integer.parseInt(sharedValidatorId));

        // Descriptors keep the order in which getValidators returns the nested models, and that
        // list is what basicWorkflow.doValidate receives.
        List<ValidatorDescriptor> validatorDescriptors = sharedValidatorModel.getValidators()
                .stream()
                .map(validatorModel -> JMWEWorkflowDescriptorUtil.getValidatorDescriptorFromConfig(validatorModel.getConfiguration()))
                .collect(Collectors.toList());

        // Tag each nested validator with the id of the shared validator that contains it
        validatorDescriptors.forEach(validatorDescriptor -> validatorDescriptor.getArgs().put("ContainParentSharedAction", sharedValidatorId));

        JMWEBasicWorkflow basicWorkflow = new JMWEBasicWorkflow("caller");

        // The entry's key maps field ids to messages, and its value holds messages not tied to any
        // field.
        Map.Entry<Map<String, String>, List<String>> errorsMap = basicWorkflow.doValidate(validatorDescriptors, transientVars, ps);
        // Indexes every field by id so each field error is matched with one lookup;
        // Collectors.toMap throws IllegalStateException if two fields report the same id.
        Map<String, Field> allFields = fieldCollectionsUtils.getAllFields().stream().collect(Collectors.toMap(Field::getId, Function.identity()));

        errorsMap.getKey().forEach((fieldName, message) -> {
            Field field = allFields.get(fieldName);
            if (field != null) {
                setExceptionMessage(field, message, message, transientVars, false);
            } else {
                logManager.warn("A validation error was found for unknown field " + fieldName + " and has been ignored");
            }
        });

        // A null field reports each message against the transition as a whole instead of against
        // one field.
        errorsMap.getValue().forEach(message -> setExceptionMessage(null, message, message, transientVars, false));
    }
}
