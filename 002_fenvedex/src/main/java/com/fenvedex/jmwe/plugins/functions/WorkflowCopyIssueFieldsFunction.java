package com.fenvedex.jmwe.plugins.functions;

import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.link.IssueLinkTypeManager;
import com.atlassian.jira.plugin.workflow.WorkflowPluginFunctionFactory;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.googlecode.jsu.util.FieldCollectionsUtils;
import com.googlecode.jsu.util.WorkflowUtils;
import com.fenvedex.groovy.IssueRelationType;
import com.fenvedex.jmwe.logging.services.ExecutionLogsService;
import com.opensymphony.workflow.loader.AbstractDescriptor;
import com.opensymphony.workflow.loader.FunctionDescriptor;

import java.io.IOException;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

/**
 * Factory of the "Copy field values" post-function (CopyIssueFieldsFunction): fields of source issues copied to the
 * fields of destination issues, both sets of issues given by a relation to the current issue. The fields to copy are
 * a JSON list of {@link CopyFieldConfig}, kept in the "copyFieldsConfig" argument.
 */
public class WorkflowCopyIssueFieldsFunction extends AbstractConditionalWorkflowFunction implements WorkflowPluginFunctionFactory {
    static final String COPY_FIELDS_CONFIG = "copyFieldsConfig";
    static final String COPY_FIELDS_CONFIG_LIST = "copyFieldsConfigList";
    static final String SEND_NOTIF = "sendNotification";
    static final String SOURCE_LINK_TYPE = "selectedLinkTypeSource";
    static final String DESTINATION_LINK_TYPE = "selectedLinkTypeDestination";

    private final FieldCollectionsUtils fieldCollectionsUtils;
    private final WorkflowUtils workflowUtils;

    public WorkflowCopyIssueFieldsFunction(FieldCollectionsUtils fieldCollectionsUtils, WorkflowUtils workflowUtils,
                                           PluginLicenseManager licenseManager, IssueLinkTypeManager issueLinkTypeManager,
                                           ExecutionLogsService executionLogsService) {
        super(licenseManager, issueLinkTypeManager, executionLogsService);
        this.fieldCollectionsUtils = fieldCollectionsUtils;
        this.workflowUtils = workflowUtils;
    }

    /** The fields to copy, read from their JSON form, each with the names of its source and destination fields. */
    public static List<CopyFieldConfig> getCopyFieldsInfoList(String copyFieldsConfig, WorkflowUtils workflowUtils) {
        // No configuration means nothing to copy, not an error.
        if (StringUtils.isBlank(copyFieldsConfig)) {
            return Collections.emptyList();
        }
        List<CopyFieldConfig> configs;
        try {
            configs = new ObjectMapper().readValue(copyFieldsConfig, new TypeReference<List<CopyFieldConfig>>() { });
        } catch (IOException e) {
            // Malformed JSON is reported with the raw text so the stored value can be inspected.
            throw new IllegalArgumentException("Invalid field configuration: " + copyFieldsConfig, e);
        }
        for (CopyFieldConfig config : configs) {
            Field source = workflowUtils.getFieldFromKey(config.getSourceField());
            // A key that resolves to no field is shown by its key instead of a name.
            config.setSourceFieldName(source == null ? config.getSourceField() : source.getName());
            // A blank destination means the source field itself. For example, source "duedate"
            // with a blank destination gives destination "duedate".
            String destinationKey = StringUtils.defaultIfBlank(config.getDestinationField(), config.getSourceField());
            Field destination = workflowUtils.getFieldFromKey(destinationKey);
            config.setDestFieldName(destination == null ? destinationKey : destination.getName());
        }
        return configs;
    }

    @Override
    protected void getVelocityParamsForEdit(Map velocityParams, AbstractDescriptor descriptor) {
        getVelocityParamsForInput(velocityParams);
        getVelocityParamsForView(velocityParams, descriptor);
    }

    @Override
    protected void getVelocityParamsForInput(Map velocityParams) {
        velocityParams.put("toFields", Collections.unmodifiableList(fieldCollectionsUtils.getCopyToFields()));
        velocityParams.put("fromFields", Collections.unmodifiableList(fieldCollectionsUtils.getCopyFromFields()));
        super.getVelocityParamsForInput(velocityParams);
    }

    @Override
    protected void getVelocityParamsForView(Map velocityParams, AbstractDescriptor descriptor) {
        // The descriptor must be a FunctionDescriptor; any other type fails this cast.
        Map<String, String> args = ((FunctionDescriptor) descriptor).getArgs();
        velocityParams.put(COPY_FIELDS_CONFIG, args.get(COPY_FIELDS_CONFIG));
        velocityParams.put(COPY_FIELDS_CONFIG_LIST, getCopyFieldsInfoList(args.get(COPY_FIELDS_CONFIG), workflowUtils));
        for (String linkType : new String[]{SOURCE_LINK_TYPE, DESTINATION_LINK_TYPE}) {
            // Link types are stored encoded. A blank one puts no "...Obj" entry into the params,
            // so the template must allow for it being absent.
            String raw = Utils.decodeTemplate(args.get(linkType));
            if (StringUtils.isNotBlank(raw)) {
                velocityParams.put(linkType + "Obj", new IssueRelationType(raw, issueLinkTypeManager));
            }
        }
        velocityParams.put(SEND_NOTIF, args.get(SEND_NOTIF));
        super.getVelocityParamsForView(velocityParams, descriptor);
    }

    @Override
    public Map<String, ?> getDescriptorParams(Map<String, Object> formParams) {
        // Starts from the base class's params, so the keys set below replace any it holds.
        Map<String, String> params = (Map<String, String>) super.getDescriptorParams(formParams);
        // Unlike send-notification, a missing config or link type is not caught, and the save
        // fails.
        String copyFieldsConfig = extractSingleParam(formParams, COPY_FIELDS_CONFIG);
        // The result is discarded; the parse is run only so that invalid JSON is rejected before
        // it is saved.
        getCopyFieldsInfoList(copyFieldsConfig, workflowUtils);
        params.put(COPY_FIELDS_CONFIG, copyFieldsConfig);
        for (String linkType : new String[]{SOURCE_LINK_TYPE, DESTINATION_LINK_TYPE}) {
            params.put(linkType, Utils.encodeTemplate(extractSingleParam(formParams, linkType)));
        }
        try {
            params.put(SEND_NOTIF, extractSingleParam(formParams, SEND_NOTIF));
        } catch (IllegalArgumentException e) {
            // Notifications are on unless the form says otherwise.
            params.put(SEND_NOTIF, "yes");
        }
        return params;
    }

    @Override
    protected EnumSet<Constraints> getPositionConstraints(FunctionDescriptor functionDescriptor) {
        return EnumSet.of(Constraints.AFTER_CREATE);
    }
}
