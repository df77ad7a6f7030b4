/*
 * Configures a workflow post-function that runs a stored shared action and works out where in a
 * transition it may be placed. Jira's factory hooks fill the Velocity context: input lists every
 * shared action, view resolves the one whose id is stored in the descriptor args under
 * SHARED_ACTION_ID along with its constraint map, and edit does both. getDescriptorParams turns
 * submitted form values back into those args. Placement constraints come from the shared action's
 * own post-functions, and JMWEExecutionStack marks the action as in progress so that a shared
 * action reached again through nesting is reported as a loop.
 */
package com.fenvedex.jmwe.plugins.functions;

import com.atlassian.jira.issue.link.IssueLinkTypeManager;
import com.atlassian.jira.plugin.workflow.AbstractWorkflowModuleDescriptor;
import com.atlassian.jira.plugin.workflow.WorkflowPluginFunctionFactory;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.fenvedex.jmwe.actions.JMWEExecutionStack;
import com.fenvedex.jmwe.actions.JMWEWorkflowDescriptorUtil;
import com.fenvedex.jmwe.actions.models.ActionType;
import com.fenvedex.jmwe.actions.services.ActionManager;
import com.fenvedex.jmwe.logging.services.ExecutionLogsService;
import com.fenvedex.jmwe.sharedextensions.models.SharedActionModel;
import com.fenvedex.jmwe.sharedextensions.services.SharedActionStorageService;
import com.opensymphony.workflow.loader.AbstractDescriptor;
import com.opensymphony.workflow.loader.FunctionDescriptor;

import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WorkflowSharedActionFunction extends AbstractConditionalWorkflowFunction
		implements WorkflowPluginFunctionFactory {

	/**
	 * Descriptor arg key holding the selected shared action id, and also the form field name read
	 * by getDescriptorParams.
	 */
	public static final String SHARED_ACTION_ID = "shared-action-id";
	/**
	 * Velocity context keys filled by the view and input hooks below.
	 */
	public static final String SELECTED_SHARED_ACTION = "selectedSharedAction";
	public static final String SHARED_ACTION_LIST = "sharedActionList";
	public static final String SHARED_ACTION_CONSTRAINT_VIOLATIONS = "sharedActionConstraintViolations";

	private final IssueLinkTypeManager issueLinkTypeManager;
	private final SharedActionStorageService sharedActionService;
	private final ActionManager actionManager;

	public WorkflowSharedActionFunction(PluginLicenseManager licenseManager, ExecutionLogsService executionLogsService,
			IssueLinkTypeManager issueLinkTypeManager, SharedActionStorageService sharedActionService,
			ActionManager actionManager) {
		super(licenseManager, issueLinkTypeManager, executionLogsService);

		this.issueLinkTypeManager = issueLinkTypeManager;
		this.sharedActionService = sharedActionService;
		this.actionManager = actionManager;
	}

	@Override
	protected void getVelocityParamsForEdit(@SuppressWarnings("rawtypes") Map velocityParams,
			AbstractDescriptor descriptor) {
		// Input runs before view, so edit gets the full list plus the stored selection; super runs
		// last, so any key it also sets ends up with its value.
		getVelocityParamsForInput(velocityParams);
		getVelocityParamsForView(velocityParams, descriptor);
		super.getVelocityParamsForEdit(velocityParams, descriptor);
	}

	@Override
	protected void getVelocityParamsForInput(@SuppressWarnings("rawtypes") Map velocityParams) {
		// Each render asks the storage service for the full list and wraps it read-only before it
		// goes into the context.
		final List<SharedActionModel> sharedActions = this.sharedActionService.listAll();
		velocityParams.put(SHARED_ACTION_LIST, Collections.unmodifiableList(sharedActions));

		super.getVelocityParamsForInput(velocityParams);
	}

	@Override
	protected void getVelocityParamsForView(@SuppressWarnings("rawtypes") Map velocityParams,
			AbstractDescriptor descriptor) {
		// A missing id arg gives null from getIdFromDescriptor, and that null is passed straight
		// to getById.
		velocityParams.put(SELECTED_SHARED_ACTION,
				this.sharedActionService.getById(this.getIdFromDescriptor(SHARED_ACTION_ID, descriptor)));
		// Cast without a check, so the descriptor must be a FunctionDescriptor.
		velocityParams.put(SHARED_ACTION_CONSTRAINT_VIOLATIONS,
				getConstraintMap((FunctionDescriptor) descriptor));

		super.getVelocityParamsForView(velocityParams, descriptor);
	}

	@SuppressWarnings("rawtypes")
	@Override
	public Map<String, String> getDescriptorParams(Map conditionParams) {
		final Map<String, String> params = new HashMap<>();

		try {
			// A failed extraction is logged and the key left out, so the stored args then carry no
			// shared action id.
			final String sharedActionId = this.extractSingleParam(conditionParams, SHARED_ACTION_ID);
			params.put(SHARED_ACTION_ID, sharedActionId);
		} catch (IllegalArgumentException e) {
			log.warn(e.getMessage(), e);
		}

		try {
			params.put("selectedLinkType", this.extractSingleParam(conditionParams, "selectedLinkType"));
		} catch (IllegalArgumentException e) {
			log.warn(e.getMessage(), e);
		}

		// Superclass params are added last and replace any key set above.
		params.putAll((Map<? extends String, ? extends String>) super.getDescriptorParams(conditionParams));

		return params;
	}

	/**
	 * Reads a raw arg by name, giving null when the arg is absent; the descriptor must be a
	 * FunctionDescriptor.
	 */
	private String getIdFromDescriptor(String name, AbstractDescriptor descriptor) {
		FunctionDescriptor functionDescriptor = (FunctionDescriptor) descriptor;
		@SuppressWarnings("rawtypes")
		Map args = functionDescriptor.getArgs();
		return (String) args.get(name);
	}

	@Override
	protected EnumSet<Constraints> getPositionConstraints(FunctionDescriptor functionDescriptor) {
		final EnumSet<Constraints> violations = EnumSet.noneOf(Constraints.class);
		// Looked up in the action cache, not in the storage service the view hooks use; a miss
		// leaves the result empty.
		final SharedActionModel sharedAction = (SharedActionModel) this.actionManager
				.getActionFromCache(getIdFromDescriptor(SHARED_ACTION_ID,
				functionDescriptor), ActionType.SHARED);

		if (sharedAction != null) {
			// A shared action that is already on the execution stack would recurse into itself
			if (JMWEExecutionStack.isActionRunningTooOften(sharedAction, 1)) {
				violations.add(Constraints.LOOP_DETECTION_SHARED_ACTION);
			} else {
				// The action is pushed before its post-functions are visited so that a nested path
				// back to it hits the check above: for A containing B containing A, the inner A is
				// already on the stack and adds LOOP_DETECTION_SHARED_ACTION.
				JMWEExecutionStack.recordActionStart(sharedAction, "");
				sharedAction.getPostFunctions().forEach(pfTO -> {
					final AbstractWorkflowModuleDescriptor functionModuleDescriptor = JMWEWorkflowDescriptorUtil
							.getFunctionModuleDescriptor(pfTO.getPluginModuleKey());
					// Post-functions whose module is not an AbstractWorkflowFunction add no
					// constraints.
					if (functionModuleDescriptor.getModule() instanceof AbstractWorkflowFunction) {
						violations.addAll(
								((AbstractWorkflowFunction) functionModuleDescriptor.getModule())
										.getPositionConstraints(JMWEWorkflowDescriptorUtil
												.getFunctionDescriptorFromConfig(pfTO.getConfiguration())));
					}
				});

				// Pops the entry so that a later reference to the same shared action that is not
				// nested inside it is not taken for a loop.
				JMWEExecutionStack.recordActionStop();
			}
		}

		return violations;
	}

	/**
	 * Maps each constraint to the names of the modules that cause it, for display next to
	 * violations; unlike getPositionConstraints it pushes nothing onto the execution stack itself.
	 */
	public Map<Constraints, String> getConstraintMap(FunctionDescriptor functionDescriptor) {
		final Map<Constraints, String> constraintsMap = new HashMap<>();
		final SharedActionModel sharedAction = (SharedActionModel) this.actionManager
				.getActionFromCache(getIdFromDescriptor(SHARED_ACTION_ID,
				functionDescriptor), ActionType.SHARED);

		// The loop entry is seeded with this function's own name, so any nested loop report is
		// appended after it.
		constraintsMap.put(Constraints.LOOP_DETECTION_SHARED_ACTION, functionDescriptor.getName());

		if (sharedAction != null) {
			sharedAction.getPostFunctions().forEach(pfTO -> {
				final AbstractWorkflowModuleDescriptor functionModuleDescriptor = JMWEWorkflowDescriptorUtil
						.getFunctionModuleDescriptor(pfTO.getPluginModuleKey());
				if (functionModuleDescriptor.getModule() instanceof AbstractWorkflowFunction) {
					EnumSet<Constraints> constraints = ((AbstractWorkflowFunction) functionModuleDescriptor.getModule())
							.getPositionConstraints(JMWEWorkflowDescriptorUtil
									.getFunctionDescriptorFromConfig(pfTO.getConfiguration()));
					constraints.forEach(constraint -> {
						// A repeated constraint joins names with a comma: modules named X and Y
						// that both report AFTER_CREATE give "X, Y".
						constraintsMap.merge(constraint, functionModuleDescriptor.getName(),
								(old, newEntry) -> old + ", " + newEntry);
					});
				}
			});
		}

		return constraintsMap;
	}

}
