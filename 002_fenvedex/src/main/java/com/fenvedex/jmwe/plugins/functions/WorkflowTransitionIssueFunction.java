/*
 * Configures a post-function that transitions issues, turning its setup form into descriptor args
 * and turning those args back into a Velocity context. getDescriptorParams stores the transition,
 * the fields to set as JSON, a comment with its type, and group, role and restrictToInternal
 * settings, encoding text with Utils.encodeTemplate. The transition is a newline-separated list
 * when the type is RAW_VALUE, otherwise a calculated value. getVelocityParamsForView reverses this
 * by decoding the args, parsing the transition list and JSON, and resolving the role name.
 * getVelocityParamsForInput fills defaults for a new configuration, and edit runs input then view
 * so that stored values replace those defaults. UtilService is handed to the templates to turn a
 * numeric transition id into its name.
 */
package com.fenvedex.jmwe.plugins.functions;

import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.plugin.workflow.WorkflowPluginFunctionFactory;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.workflow.JiraWorkflow;
import com.atlassian.jira.workflow.WorkflowManager;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.googlecode.jsu.util.FieldCollectionsUtils;
import com.fenvedex.jmwe.logging.services.ExecutionLogsService;
import com.opensymphony.workflow.loader.AbstractDescriptor;
import com.opensymphony.workflow.loader.ActionDescriptor;
import com.opensymphony.workflow.loader.FunctionDescriptor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.map.ListOrderedMap;
import org.apache.commons.lang3.StringUtils;
import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WorkflowTransitionIssueFunction extends AbstractConditionalWorkflowFunction
		implements WorkflowPluginFunctionFactory {

	// Class instance variables
	private Logger log = LoggerFactory.getLogger(WorkflowTransitionIssueFunction.class);

	/**
	 * Supplies the transition-screen fields and the single-user fields that the form shows.
	 */
	private final FieldCollectionsUtils fieldCollectionsUtils;
	private final ProjectRoleManager projectRoleManager;
	private final WorkflowManager workflowManager;

	// Class constants
	public static final String TRANSITION = "transition";
	/**
	 * Arg saying how the transition is given: RAW_VALUE means a literal list, and any other value
	 * means a calculated expression stored as is.
	 */
	static final String TRANSITION_TYPE = "transitionType";

	/**
	 * Context keys for the field list and for the same fields keyed by id.
	 */
	private static final String FIELD_LIST = "fieldList";
	private static final String FIELD_MAP = "fieldMap";

	public static final String FIELDS_TO_SET = "fieldsToSet";
	public static final String COMMENT = "comment";
	public static final String COMMENT_TYPE = "commentType";
	/**
	 * Marks a literal value; it is the default transition type in the view and the fallback
	 * comment type when the form sends none.
	 */
	public static final String RAW_VALUE = "rawValue";

	public static final String RESTRICT_TO_GROUP = "restrictToGroup";
	public static final String RESTRICT_TO_ROLE = "restrictToProjectRole";
	public static final String RESTRICT_TO_ROLE_NAME = "restrictToProjectRoleName";
	public static final String RESTRICT_TO_INTERNAL = "restrictToInternal";

	/**
	 * Context key for the ordered map from role id to role name.
	 */
	public static final String PROJECT_ROLES = "projectroles";

	/**
	 * Constructor defining product elements information and elements to work with.
	 * In this class, the field collection utilities are used to get the fields
	 * available on transition screens and the single user fields.
	 * 
	 * @param licenseManager
	 * @param executionLogsService
	 * @param fieldCollectionsUtils
	 * @param projectRoleManager
	 * @param workflowManager
	 */
	protected WorkflowTransitionIssueFunction(PluginLicenseManager licenseManager,
			ExecutionLogsService executionLogsService, FieldCollectionsUtils fieldCollectionsUtils,
			ProjectRoleManager projectRoleManager, WorkflowManager workflowManager) {
		super(licenseManager, executionLogsService);

		this.fieldCollectionsUtils = fieldCollectionsUtils;
		this.projectRoleManager = projectRoleManager;
		this.workflowManager = workflowManager;
	}

	@Override
	protected void getVelocityParamsForEdit(@SuppressWarnings("rawtypes") Map velocityParams,
			AbstractDescriptor descriptor) {
		// Input fills defaults first and view then overwrites the same keys (transition type,
		// fields to set, comment type, field list) with stored values; the reverse order would
		// show the defaults instead of the saved configuration.
		getVelocityParamsForInput(velocityParams);
		getVelocityParamsForView(velocityParams, descriptor);
		super.getVelocityParamsForEdit(velocityParams, descriptor);
	}

	@Override
	protected void getVelocityParamsForInput(@SuppressWarnings("rawtypes") Map velocityParams) {
		// New configurations start with a literal transition list.
		velocityParams.put(TRANSITION_TYPE, RAW_VALUE);

		List<Field> fields = fieldCollectionsUtils.getTransitionScreenFields();
		// Keyed by field id so templates can look a field up directly; a repeated id keeps the
		// last field.
		Map<String, Field> fieldMap = new HashMap<String, Field>();

		for (Field f : fields) {
			fieldMap.put(f.getId(), f);
		}

		velocityParams.put(FIELD_LIST, Collections.unmodifiableList(fields));
		velocityParams.put(FIELD_MAP, fieldMap);

		// Load up project roles
		ListOrderedMap projectRoleMap = new ListOrderedMap();
		// ListOrderedMap keeps insertion order, so the empty entry comes first and the roles
		// follow in the order the manager returns them.
		projectRoleMap.put("", "");
		for (ProjectRole projectRole : projectRoleManager.getProjectRoles()) {
			// Keys are role ids as strings, the same form that RESTRICT_TO_ROLE stores.
			projectRoleMap.put(projectRole.getId().toString(), projectRole.getName());
		}

		velocityParams.put(PROJECT_ROLES, projectRoleMap);

		velocityParams.put("utilService", new UtilService(this.workflowManager));
		// Starts empty; the view hook replaces it with the parsed stored JSON.
		Map<String, WorkflowCreateIssueFunction.FieldAction> fieldsToSet = new HashMap<String, WorkflowCreateIssueFunction.FieldAction>();
		velocityParams.put(FIELDS_TO_SET, fieldsToSet);

		// New configurations default to "template", whereas getDescriptorParams falls back to
		// RAW_VALUE when the form omits the type.
		velocityParams.put(COMMENT_TYPE, "template");

		velocityParams.put("userFields", Collections.unmodifiableList(fieldCollectionsUtils.getAllSingleUserFields()));
	}

	@Override
	protected void getVelocityParamsForView(@SuppressWarnings("rawtypes") Map velocityParams,
			AbstractDescriptor descriptor) {
		FunctionDescriptor functionDescriptor = null;

		// Checked before anything is put, so a wrong descriptor leaves the context untouched.
		if (!(descriptor instanceof FunctionDescriptor)) {
			throw new IllegalArgumentException("Descriptor must be a FunctionDescriptor.");
		}

		functionDescriptor = (FunctionDescriptor) descriptor;
		velocityParams.put("utilService", new UtilService(this.workflowManager));
		String transitionType = (String) ((FunctionDescriptor) descriptor).getArgs().get(TRANSITION_TYPE);
		// getDescriptorParams stores this text template-encoded, so it is decoded before use.
		String transitionsStr = Utils.decodeTemplate((String) ((FunctionDescriptor) descriptor).getArgs().get(TRANSITION));

		// Args saved without a type are shown as a literal list.
		if (transitionType == null) {
			transitionType = RAW_VALUE;
		}

		velocityParams.put(TRANSITION_TYPE, transitionType);

		if (RAW_VALUE.equals(transitionType)) {
			// A literal list is parsed into Transition entries; a calculated value is passed
			// through as text.
			velocityParams.put("transitionList", getTransitionList(transitionsStr));
		} else {
			velocityParams.put("calculatedTransition", transitionsStr);
		}

		String fieldsToSetJSON = Utils.decodeTemplate(
				(String) ((FunctionDescriptor) descriptor).getArgs().get(FIELDS_TO_SET));

		// Invalid JSON is logged and shown as no fields instead of failing the page.
		if (fieldsToSetJSON != null) {
			try {
				velocityParams.put(FIELDS_TO_SET,
						new ObjectMapper().readValue(fieldsToSetJSON, WorkflowCreateIssueFunction.FieldsToSet.class));
			} catch (IOException e) {
				log.error("Invalid fields to set option: " + fieldsToSetJSON, e);
				velocityParams.put(FIELDS_TO_SET, Collections.EMPTY_MAP);
			}
		} else {
			velocityParams.put(FIELDS_TO_SET, Collections.EMPTY_MAP);
		}

		// Recomputed here because view can run on its own, without input having filled these keys.
		List<Field> fields = fieldCollectionsUtils.getTransitionScreenFields();
		Map<String, Field> fieldMap = new HashMap<String, Field>();

		for (Field f : fields) {
			fieldMap.put(f.getId(), f);
		}

		velocityParams.put(FIELD_LIST, Collections.unmodifiableList(fields));
		velocityParams.put(FIELD_MAP, fieldMap);

		String valueType = (String) functionDescriptor.getArgs().get(COMMENT_TYPE);

		// Null when no comment type was ever stored.
		velocityParams.put(COMMENT_TYPE, valueType);
		velocityParams.put(COMMENT,
				Utils.decodeTemplate((String) functionDescriptor.getArgs().get(COMMENT)));

		velocityParams.put(RESTRICT_TO_GROUP, functionDescriptor.getArgs().get(RESTRICT_TO_GROUP));

		String id = (String) functionDescriptor.getArgs().get(RESTRICT_TO_ROLE);

		// Only a non-blank id is parsed and looked up; the id is passed through either way, but
		// the name key is set only when a role with that id exists.
		if (StringUtils.isNotBlank(id)) {
			Long longId = new Long(id);
			ProjectRole projectRole = projectRoleManager.getProjectRole(longId);
			velocityParams.put(RESTRICT_TO_ROLE, id);

			if (projectRole != null) {
				velocityParams.put(RESTRICT_TO_ROLE_NAME, projectRole.getName());
			}
		} else {
			velocityParams.put(RESTRICT_TO_ROLE, "");
		}

		super.getVelocityParamsForView(velocityParams, descriptor);
	}

	@SuppressWarnings({ "rawtypes" })
	@Override
	public Map<String, String> getDescriptorParams(Map conditionParams) {
		Map<String, String> params = new HashMap<String, String>();

		// Process The map
		try {
			// If the type is missing, this whole block is skipped and no TRANSITION arg is stored.
			String transitionType = extractSingleParam(conditionParams, TRANSITION_TYPE);
			params.put(TRANSITION_TYPE, transitionType);

			if (RAW_VALUE.equals(transitionType)) {
				// Both branches store under TRANSITION, but the form field read depends on the
				// type: "transitions" for a literal list and "calculatedTransition" otherwise.
				params.put(TRANSITION,
						Utils.encodeTemplate(extractSingleParam(conditionParams, "transitions")));
			} else {
				params.put(TRANSITION,
						Utils.encodeTemplate(extractSingleParam(conditionParams, "calculatedTransition")));
			}
		} catch (IllegalArgumentException e) {
			log.warn(e.getMessage(), e);
		}

		try {
			// Any failure here, not only a missing param, stores the empty JSON object "{}".
			params.put(FIELDS_TO_SET, Utils.encodeTemplate(extractSingleParam(conditionParams, FIELDS_TO_SET)));
		} catch (Exception e) {
			params.put(FIELDS_TO_SET, "{}");
		}

		try {
			params.put(COMMENT_TYPE, extractSingleParam(conditionParams, COMMENT_TYPE));
		} catch (IllegalArgumentException e) {
			params.put(COMMENT_TYPE, RAW_VALUE);
		}

		try {
			// A missing comment is only logged, and the key is left out.
			params.put(COMMENT, Utils.encodeTemplate(extractSingleParam(conditionParams, COMMENT)));

		} catch (IllegalArgumentException e) {
			log.warn(e.getMessage(), e);
		}

		try {
			params.put(RESTRICT_TO_GROUP, extractSingleParam(conditionParams, RESTRICT_TO_GROUP));
		} catch (IllegalArgumentException e) {
			// A missing group leaves the key out of the args.
			params.remove(RESTRICT_TO_GROUP);
		}

		try {
			params.put(RESTRICT_TO_ROLE, extractSingleParam(conditionParams, RESTRICT_TO_ROLE));
		} catch (IllegalArgumentException e) {
			params.remove(RESTRICT_TO_ROLE);
		}

		try {
			params.put(RESTRICT_TO_INTERNAL, extractSingleParam(conditionParams, RESTRICT_TO_INTERNAL));
		} catch (IllegalArgumentException e) {
			// A missing flag is stored as "no".
			params.put(RESTRICT_TO_INTERNAL, "no");
		}

		// Superclass params are added last and replace any key set above.
		params.putAll((Map<? extends String, ? extends String>) super.getDescriptorParams(conditionParams));

		return params;
	}

	@Override
	protected EnumSet<Constraints> getPositionConstraints(FunctionDescriptor functionDescriptor) {
		// The same pair is returned for every descriptor; the argument is not read.
		return EnumSet.of(Constraints.AFTER_CREATE, Constraints.AFTER_HISTORY);
	}

	public static List<Transition> getTransitionList(String transitions) {
		if (transitions == null) {
			// Null input yields the immutable shared empty list, so callers must not add to it.
			return Collections.EMPTY_LIST;
		}

		ArrayList<Transition> arr = new ArrayList<Transition>();

		// One transition per line, optionally followed by "@@" and the workflow name
		for (String s : transitions.split("\r?\n")) {
			if (!StringUtils.isBlank(s)) {
				String[] transitionAndWorkflow = s.split("@@");
				Transition t = new Transition();
				t.transition = transitionAndWorkflow[0];

				if (transitionAndWorkflow.length > 1) {
					t.workflow = transitionAndWorkflow[1];
				}

				arr.add(t);
			}
		}

		return arr;
	}

	/**
	 * One parsed line; workflow stays null when the line has no "@@".
	 */
	public static class Transition {
		public String transition;
		public String workflow;

		public String getTransition() {
			return transition;
		}

		public String getWorkflow() {
			return workflow;
		}
	}

	/**
	 * Placed in the Velocity context so templates can show a transition name for a stored id.
	 */
	public static class UtilService {
		private final WorkflowManager workflowManager;

		public UtilService(WorkflowManager workflowManager) {
			this.workflowManager = workflowManager;
		}

		/**
		 * Returns a name only when workflowName is non-blank and transitionNameOrId is all digits:
		 * for ("11", "WF A") it scans every action of workflow WF A and returns the name of the
		 * one with id 11. It returns null for a non-numeric value, an unknown workflow, or no
		 * matching action.
		 */
		public String transitionName(String transitionNameOrId, String workflowName) {
			if (!org.apache.commons.lang.StringUtils.isBlank(workflowName)
					&& org.apache.commons.lang.StringUtils.isNumeric(transitionNameOrId)) {
				JiraWorkflow workflow = workflowManager.getWorkflow(workflowName);

				if (workflow == null) {
					return null;
				} else {
					int transitionId = Integer.parseInt(transitionNameOrId);

					for (ActionDescriptor actionDescriptor : workflow.getAllActions()) {
						if (actionDescriptor.getId() == transitionId) {
							return actionDescriptor.getName();
						}
					}

					return null;
				}
			} else {
				return null;
			}
		}
	}
}
