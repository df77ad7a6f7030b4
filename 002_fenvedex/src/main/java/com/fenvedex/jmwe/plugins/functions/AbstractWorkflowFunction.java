/*
 * Supplies the shared configuration behaviour for workflow post-function factories. When a
 * function is viewed, it fills the Velocity params with the throwExceptions flag, a list of
 * position warnings and execution-log details. The position warnings come from comparing this
 * function's index among its sibling post-functions with the indices of three system
 * post-functions. When the configuration is saved, it hands the execution logs to the logs service
 * and stores throwExceptions, falling back to "false". Subclasses choose which position rules
 * apply by overriding getPositionConstraints and can add edit params through
 * getVelocityParamsForEdit.
 */
package com.fenvedex.jmwe.plugins.functions;

import com.atlassian.jira.issue.link.IssueLinkTypeManager;
import com.atlassian.jira.plugin.workflow.WorkflowPluginFunctionFactory;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.fenvedex.jmwe.logging.ExecutionLogUtils;
import com.fenvedex.jmwe.logging.services.ExecutionLogsService;
import com.fenvedex.jmwe.plugins.AbstractLicensedWorkflowPluginFactory;
import com.opensymphony.workflow.loader.AbstractDescriptor;
import com.opensymphony.workflow.loader.FunctionDescriptor;
import com.opensymphony.workflow.loader.ResultDescriptor;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

/**
 * Base class for workflow function factories. Functions should extend this.
 *
 */
public abstract class AbstractWorkflowFunction extends AbstractLicensedWorkflowPluginFactory implements WorkflowPluginFunctionFactory
{
	/**
	 * Used as a key both in the descriptor args and in the Velocity params, so the saved flag
	 * reaches the view under the same name.
	 */
	public static final String THROW_EXCEPTIONS = "throwExceptions";
	/**
	 * Velocity key under which the List of PositionMessage objects is put for the view.
	 */
	public static final String POSITION_MESSAGES = "positionMessages";
	public static final String EXECUTION_LOGS = "executionLogs";
	public static final String CORRELATION_ID = "correlationId";
	
	/**
	 * Position rules a subclass may request. The IF_RUN_AS_USER variants are checked exactly like
	 * AFTER_CREATE and AFTER_HISTORY; only their messages differ. LOOP_DETECTION_SHARED_ACTION is
	 * not a position check and is reported whenever it is requested.
	 */
	public enum Constraints {
		BEFORE_CREATE,
		AFTER_CREATE,
		BEFORE_HISTORY,
		AFTER_HISTORY,
		AFTER_UPDATE,
		NO_CREATE,
		IF_RUN_AS_USER_THEN_AFTER_CREATE,
		IF_RUN_AS_USER_THEN_AFTER_HISTORY,
		LOOP_DETECTION_SHARED_ACTION,
	};
	
	private final ExecutionLogsService executionLogsService;
	
	// the older constructor form, which some factories still use: the logs service is the plug-in's own component
	protected AbstractWorkflowFunction(PluginLicenseManager licenseManager)
	{
		this(licenseManager, com.atlassian.jira.component.ComponentAccessor.getOSGiComponentInstanceOfType(ExecutionLogsService.class));
	}

	protected AbstractWorkflowFunction(PluginLicenseManager licenseManager, ExecutionLogsService logsService)
	{
		super(licenseManager);
		executionLogsService = logsService;
	}

    /**
     * Same as the two-argument form, but it also passes an IssueLinkTypeManager up to the parent
     * factory.
     */
    public AbstractWorkflowFunction(
            final PluginLicenseManager licenseManager,
            final IssueLinkTypeManager issueLinkTypeManager,
            final ExecutionLogsService logsService) {
        super(licenseManager, issueLinkTypeManager);
        executionLogsService = logsService;
    }
	
	/**
	 * No-op hook; subclasses override it to add their own edit-screen params.
	 */
	protected void getVelocityParamsForEdit(Map<String, Object> velocityParams, AbstractDescriptor descriptor)
	{
		return;
	}

	/**
	 * With the default empty set, getWorkflowPositionViolations reports nothing, so a subclass
	 * shows no position messages unless it overrides this.
	 */
	protected EnumSet<Constraints> getPositionConstraints(FunctionDescriptor functionDescriptor)
	{
		return EnumSet.noneOf(Constraints.class);
	}

	/**
	 * Scans the parent result's post-functions once, recording indices, then compares them per
	 * rule. Example: the list [create(0), this(1), history(2)] with BEFORE_CREATE gives 1 > 0, a
	 * violation; with AFTER_HISTORY it gives 1 < 2, also a violation.
	 */
	private EnumSet<Constraints> getWorkflowPositionViolations(FunctionDescriptor functionDescriptor, EnumSet<Constraints> constaints)
	{
		// A descriptor with no parent has no sibling list to compare against, so no violations are
		// reported. The cast below assumes that any parent is a ResultDescriptor.
		if (functionDescriptor.getParent() == null)
			return EnumSet.noneOf(Constraints.class);

		List<FunctionDescriptor> postFunctions = ((ResultDescriptor)functionDescriptor.getParent()).getPostFunctions();
		functionDescriptor.getArgs();
		// -1 means not found. Every order rule requires the system function's index to be >= 0, so
		// a missing system function never causes a violation.
		int currentPostFunctionPos = -1;
		int changeHistoryPos = -1;
		int createInitiallyPos = -1;
		int updateIssueStatusPos = -1;

        int pos = 0;
        for (FunctionDescriptor postFunction : postFunctions) {
            // Matches by reference, not equals. Because this is an else-if chain, each entry is
            // classified once, and if a system function appears twice, the later index wins.
            if (postFunction == functionDescriptor) {
                currentPostFunctionPos = pos;
            } else if (postFunction.getArgs() != null && ("com.atlassian.jira.plugin.system.workflowgeneratechangehistory-function".equals(postFunction.getArgs().get("full.module.key"))
                        || (postFunction.getArgs().get("class.name") != null && ((String) postFunction.getArgs().get("class.name")).contains("com.atlassian.jira.workflow.function.issue.GenerateChangeHistoryFunction")))) {
                // The change-history function is recognised either by its full module key or by a
                // class name containing the class, so both forms of descriptor match.
                changeHistoryPos = pos;
            } else if (postFunction.getArgs() != null && postFunction.getArgs().get("class.name") != null && ((String) postFunction.getArgs().get("class.name")).contains("com.atlassian.jira.workflow.function.issue.IssueCreateFunction")) {
                createInitiallyPos = pos;
            } else if (postFunction.getArgs() != null && postFunction.getArgs().get("class.name") != null && ((String) postFunction.getArgs().get("class.name")).contains("com.atlassian.jira.workflow.function.issue.UpdateIssueStatusFunction")) {
                updateIssueStatusPos = pos;
            }

            pos++;
        }

		EnumSet<Constraints> violations = EnumSet.noneOf(Constraints.class);
		if (constaints.contains(Constraints.AFTER_UPDATE) && updateIssueStatusPos >= 0 && currentPostFunctionPos < updateIssueStatusPos)
			violations.add(Constraints.AFTER_UPDATE);
		// NO_CREATE depends only on the create function being present, whatever its position
		// relative to this function.
		if (constaints.contains(Constraints.NO_CREATE) && createInitiallyPos >= 0){
			violations.add(Constraints.NO_CREATE);
		}
		if (constaints.contains(Constraints.BEFORE_CREATE) && createInitiallyPos >= 0 && currentPostFunctionPos > createInitiallyPos)
			violations.add(Constraints.BEFORE_CREATE);
		if (constaints.contains(Constraints.AFTER_CREATE) && createInitiallyPos >= 0 && currentPostFunctionPos < createInitiallyPos)
			violations.add(Constraints.AFTER_CREATE);
		if (constaints.contains(Constraints.BEFORE_HISTORY) && changeHistoryPos >= 0 && currentPostFunctionPos > changeHistoryPos)
			violations.add(Constraints.BEFORE_HISTORY);
		if (constaints.contains(Constraints.AFTER_HISTORY) && changeHistoryPos >= 0 && currentPostFunctionPos < changeHistoryPos)
			violations.add(Constraints.AFTER_HISTORY);

		if (constaints.contains(Constraints.IF_RUN_AS_USER_THEN_AFTER_CREATE) && createInitiallyPos >= 0 && currentPostFunctionPos < createInitiallyPos)
			violations.add(Constraints.IF_RUN_AS_USER_THEN_AFTER_CREATE);
		if (constaints.contains(Constraints.IF_RUN_AS_USER_THEN_AFTER_HISTORY) && changeHistoryPos >= 0 && currentPostFunctionPos < changeHistoryPos)
			violations.add(Constraints.IF_RUN_AS_USER_THEN_AFTER_HISTORY);
		// Added unconditionally once requested; no index is consulted.
		if (constaints.contains(Constraints.LOOP_DETECTION_SHARED_ACTION))
			violations.add(Constraints.LOOP_DETECTION_SHARED_ACTION);

		return violations;
	}

	@Override
	protected void getVelocityParamsForView(Map<String, Object> velocityParams, AbstractDescriptor descriptor)
	{
		// Assumes the descriptor is a FunctionDescriptor; an absent throwExceptions arg puts null
		// into the params.
		Map<String,String> args = ((FunctionDescriptor)descriptor).getArgs();
		velocityParams.put(THROW_EXCEPTIONS, args.get(THROW_EXCEPTIONS));
		// Asks the subclass for its rules, then evaluates them against the current workflow order.
		EnumSet<Constraints> violations = getWorkflowPositionViolations((FunctionDescriptor)descriptor, getPositionConstraints((FunctionDescriptor)descriptor));
		velocityParams.put(POSITION_MESSAGES, getPositionErrorMsg(violations));
        // Passes the service's lookup as a method reference, so ExecutionLogUtils can fetch logs
        // by correlation id without holding the service.
        ExecutionLogUtils.addVelocityParamsForView(velocityParams, descriptor, executionLogsService::findLogsByCorrelationId);
		super.getVelocityParamsForView(velocityParams, descriptor);
	}

	/**
	 * Produces one message per violation, in EnumSet iteration order, which is enum declaration
	 * order; an empty set yields an empty list.
	 */
	private List<PositionMessage> getPositionErrorMsg(EnumSet<Constraints> violations)
	{
		List<PositionMessage> messages = new ArrayList<PositionMessage>();
		for (Constraints violation : violations)
			messages.add(getMessageForViolation(violation));
		return messages;
	}

	/**
	 * Severity is "error" or "warning", and the message text is HTML.
	 */
	private PositionMessage getMessageForViolation(Constraints constraint)
	{
		switch (constraint)
		{
			case AFTER_CREATE:
				return new PositionMessage("error", "This post-function must be moved to <i>after</i> the <b>Creates this issue originally</b> post-function.", Constraints.AFTER_CREATE);
			case BEFORE_CREATE:
				return new PositionMessage("warning", "This post-function should generally be positioned <i>before</i> the <b>Creates this issue originally</b> post-function," +
				                                      " unless it accesses issue links (including Parent and Epic links) or certain system fields." +
				                                      " If the post-function fails when positioned <i>before</i> the <b>Creates this issue originally</b> post-function, try placing it <i>after</i> (and ignore this warning).", Constraints.BEFORE_CREATE);
            case BEFORE_HISTORY:
                return new PositionMessage("warning", "This post-function should generally be positioned <i>before</i> the <b>Update change history for an issue and store the issue in the database</b> post-function.", Constraints.BEFORE_HISTORY);
			case AFTER_HISTORY:
				return new PositionMessage("error", "This post-function must be positioned <i>after</i> the <b>Update change history for an issue and store the issue in the database</b> post-function.", Constraints.AFTER_HISTORY);
			case AFTER_UPDATE:
				return new PositionMessage("error", "This post-function must be moved to <i>after</i> the <b>Set issue status to the linked status of the destination workflow step</b> post-function.", Constraints.AFTER_UPDATE);
			case NO_CREATE:
				return new PositionMessage("error", "This post-function, as configured, will not work on the Create transition.", Constraints.NO_CREATE);
			case IF_RUN_AS_USER_THEN_AFTER_CREATE:
				return new PositionMessage("error", "Since <b>Run as user</b> is configured, this post-function must be moved to <i>after</i> the <b>Creates this issue originally</b> post-function.", Constraints.IF_RUN_AS_USER_THEN_AFTER_CREATE);
			case IF_RUN_AS_USER_THEN_AFTER_HISTORY:
				return new PositionMessage("error", "Since <b>Run as user</b> is configured, this post-function must be positioned <i>after</i> the <b>Update change history for an issue and store the issue in the database</b> post-function.", Constraints.IF_RUN_AS_USER_THEN_AFTER_HISTORY);
			case LOOP_DETECTION_SHARED_ACTION:
				return new PositionMessage("warning", "It seems the shared action has been configured under the same shared action indirectly. Please check the configurations.", Constraints.LOOP_DETECTION_SHARED_ACTION);
		}
		// Reached only by a constant without a case; each of the nine current constants returns
		// above, so adding a constant without a case makes the view fail here.
		throw new UnsupportedOperationException("Unknown message violation type");
	}
	
	/**
	 * Non-static inner class, so each instance keeps a reference to the enclosing factory.
	 */
	public class PositionMessage
	{
		private String message;
		private String severity;
		private Constraints constraint;

		/**
		 * The argument order is severity, then message, which differs from the field order;
		 * swapping them would show the severity as the text.
		 */
		public PositionMessage(String severity, String message, Constraints constraint)
		{
			this.message = message;
			this.severity = severity;
			this.constraint = constraint;
		}

		/**
		 * Returns the HTML markup unchanged.
		 */
		public String getMessageHtml()
		{
			return message;
		}

		public String getSeverity()
		{
			return severity;
		}

		public Constraints getConstraint()
		{
			return constraint;
		}
	}

	@Override
	public Map<String, ?> getDescriptorParams(Map<String, Object> velocityParams)
	{
		// Casts the parent's result to a String map so the entries below can be added to it.
		Map<String, String> params = (Map<String,String>)super.getDescriptorParams(velocityParams);
		// Log migration or outdating runs before throwExceptions is added, using the service's
		// methods as callbacks.
		ExecutionLogUtils.handleSaveWorkflowExtension(velocityParams, params, executionLogsService::migrateLogs, executionLogsService::markLogsAsOutdated);
		try {
			params.put(THROW_EXCEPTIONS, extractSingleParam(velocityParams, THROW_EXCEPTIONS));
		} catch (IllegalArgumentException e) {
			params.put(THROW_EXCEPTIONS, "false");
		}
		return params;
	}
}
