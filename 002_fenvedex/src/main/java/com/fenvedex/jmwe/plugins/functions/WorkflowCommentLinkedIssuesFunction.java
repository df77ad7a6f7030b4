/*
 * Supplies the configuration screens of a workflow post-function and turns its submitted form into
 * stored descriptor arguments. For the edit screen, getVelocityParamsForEdit fills the input
 * choices first, then overlays the saved values from getVelocityParamsForView, and then lets the
 * parent class add its own. getDescriptorParams reads each form field through extractSingleParam.
 * When that call throws IllegalArgumentException, it falls back to a default or leaves the key
 * out. The comment text is stored through Utils.encodeTemplate and shown through
 * Utils.decodeTemplate, so the two must stay paired.
 */
package com.fenvedex.jmwe.plugins.functions;

import com.atlassian.jira.issue.link.IssueLinkTypeManager;
import com.atlassian.jira.plugin.workflow.WorkflowPluginFunctionFactory;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.googlecode.jsu.util.FieldCollectionsUtils;
import com.fenvedex.jmwe.logging.services.ExecutionLogsService;
import com.opensymphony.workflow.loader.AbstractDescriptor;
import com.opensymphony.workflow.loader.FunctionDescriptor;

import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.collections.map.ListOrderedMap;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WorkflowCommentLinkedIssuesFunction extends
		AbstractConditionalWorkflowFunction implements
		WorkflowPluginFunctionFactory {
	/**
	 * These keys name both the stored descriptor args and the Velocity context entries, so
	 * renaming one stops already saved args from being read under the new name.
	 */
	public static final String VALUE = "value";
	public static final String RAW_VALUE = "rawValue";

	private Logger log = LoggerFactory.getLogger(WorkflowCommentLinkedIssuesFunction.class);
	public static final String VALUE_TYPE = "valueType";
	public static final String SEND_NOTIF = "sendNotification";
	public static final String RESTRICT_TO_GROUP = "restrictToGroup";
	public static final String RESTRICT_TO_ROLE = "restrictToProjectRole";
	public static final String RESTRICT_TO_ROLE_NAME = "restrictToProjectRoleName";
	public static final String RESTRICT_TO_INTERNAL = "restrictToInternal";
	public static final String PROJECT_ROLES = "projectroles";
	private final ProjectRoleManager projectRoleManager;
	private final FieldCollectionsUtils fieldCollectionsUtils;

	public WorkflowCommentLinkedIssuesFunction(
			PluginLicenseManager licenseManager,
			ExecutionLogsService executionLogsService,
			ProjectRoleManager projectRoleManager,
			IssueLinkTypeManager issueLinkTypeManager,
			FieldCollectionsUtils fieldCollectionsUtils) {
		super(licenseManager,issueLinkTypeManager, executionLogsService);
		this.projectRoleManager = projectRoleManager;
		this.fieldCollectionsUtils = fieldCollectionsUtils;
	}

	@Override
	protected void getVelocityParamsForEdit(Map velocityParams, AbstractDescriptor descriptor) {
		getVelocityParamsForInput(velocityParams);
		getVelocityParamsForView(velocityParams, descriptor);
		super.getVelocityParamsForEdit(velocityParams, descriptor);
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void getVelocityParamsForInput(Map velocityParams) {
		velocityParams.put(VALUE_TYPE, "template");

		ListOrderedMap projectRoleMap = new ListOrderedMap();
		// The blank key first gives the role selector a no-restriction choice. ListOrderedMap
		// keeps insertion order, so that choice stays on top, followed by the roles keyed by id
		// string in the order the manager returns them.
		projectRoleMap.put("", "");
		for (ProjectRole projectRole : projectRoleManager.getProjectRoles())
			projectRoleMap.put(projectRole.getId().toString(), projectRole.getName());
		velocityParams.put(PROJECT_ROLES, projectRoleMap);
		
		velocityParams.put("userFields", Collections.unmodifiableList(fieldCollectionsUtils.getAllSingleUserFields()));
		super.getVelocityParamsForInput(velocityParams);
	}
	
	@SuppressWarnings("unchecked")
	@Override
	protected void getVelocityParamsForView(Map velocityParams, AbstractDescriptor descriptor) {
		FunctionDescriptor functionDescriptor = null;
		if (!(descriptor instanceof FunctionDescriptor)) {
			throw new IllegalArgumentException("Descriptor must be a FunctionDescriptor.");
		}
		functionDescriptor = (FunctionDescriptor) descriptor;
		String valueType = (String) functionDescriptor.getArgs().get(VALUE_TYPE);
		velocityParams.put(VALUE_TYPE, valueType);		
		velocityParams.put(VALUE, Utils.decodeTemplate((String) functionDescriptor.getArgs().get(VALUE)));
		velocityParams.put(SEND_NOTIF, functionDescriptor.getArgs().get(SEND_NOTIF));
		velocityParams.put(RESTRICT_TO_GROUP, functionDescriptor.getArgs().get(RESTRICT_TO_GROUP));
		// A non-blank role id must parse as a long, or new Long throws NumberFormatException. The
		// id is put into the context even when no role has it, but the name is added only when the
		// lookup finds one.
		String id = (String) functionDescriptor.getArgs().get(RESTRICT_TO_ROLE);
		if(StringUtils.isNotBlank(id)) {
			Long longId = new Long(id);
			ProjectRole projectRole = projectRoleManager.getProjectRole(longId);
			velocityParams.put(RESTRICT_TO_ROLE, id);
			if (projectRole != null) {
				velocityParams.put(RESTRICT_TO_ROLE_NAME, projectRole.getName());
			}
		} else {
			// A blank or absent id becomes an empty string, so the view always gets a string for
			// this key rather than null.
			velocityParams.put(RESTRICT_TO_ROLE, "");
		}
		velocityParams.put(RESTRICT_TO_INTERNAL, functionDescriptor.getArgs().get(RESTRICT_TO_INTERNAL));
		super.getVelocityParamsForView(velocityParams, descriptor);
	}

	@Override
	@SuppressWarnings("unchecked")
	public Map<String, String> getDescriptorParams(Map conditionParams) {
		Map<String, String> params = new HashMap<String, String>();
		try {
			params.put(VALUE_TYPE,extractSingleParam(conditionParams, VALUE_TYPE));
		} catch (IllegalArgumentException e) {
			// A form without valueType is stored as rawValue, not the template value that the
			// input screen preselects.
			params.put(VALUE_TYPE, RAW_VALUE);
		}
		try {
			// The comment text is encoded before storing. If it is missing, only a warning is
			// logged and the key is left out, so the view later hands null to
			// Utils.decodeTemplate.
			params.put(VALUE,Utils.encodeTemplate(extractSingleParam(conditionParams, VALUE)));
		} catch (IllegalArgumentException e) {
			log.warn(e.getMessage(), e);
		}
		try {
			params.put(SEND_NOTIF,extractSingleParam(conditionParams, SEND_NOTIF));
		} catch (IllegalArgumentException e) {
			params.put(SEND_NOTIF, "no");
		}
		try {
			params.put(RESTRICT_TO_GROUP,extractSingleParam(conditionParams, RESTRICT_TO_GROUP));
		} catch (IllegalArgumentException e) {
			// Removing from this fresh map only means no group restriction key is stored; the role
			// restriction below works the same way.
			params.remove(RESTRICT_TO_GROUP);
		}
		try {
			params.put(RESTRICT_TO_ROLE,extractSingleParam(conditionParams, RESTRICT_TO_ROLE));
		} catch (IllegalArgumentException e) {
			params.remove(RESTRICT_TO_ROLE);
		}
		try {
			params.put(RESTRICT_TO_INTERNAL,extractSingleParam(conditionParams, RESTRICT_TO_INTERNAL));
		} catch (IllegalArgumentException e) {
			params.put(RESTRICT_TO_INTERNAL, "no");
		}
		// Parent parameters are merged last, so any key the parent also returns replaces the value
		// set above.
		params.putAll((Map<? extends String, ? extends String>) super.getDescriptorParams(conditionParams));
		return params;
	}

	@Override
	protected EnumSet<Constraints> getPositionConstraints(FunctionDescriptor functionDescriptor) {
		// Declares only the AFTER_CREATE placement constraint, while the copy-field function also
		// declares BEFORE_HISTORY.
		return EnumSet.of(AbstractWorkflowFunction.Constraints.AFTER_CREATE);
	}
}
