/*
 * Base for workflow post-function factories. On save, it persists the throwExceptions flag. On
 * view, it scans the post-functions of the enclosing transition result to find this function's
 * position relative to the built-in create-issue and change-history post-functions. Each position
 * constraint a subclass declares through getPositionConstraints and breaks becomes an HTML warning
 * or error message for the view template. With the default empty constraint set, no messages are
 * produced.
 */
package com.fenvedex.jmwe.plugins.functions;

import com.atlassian.jira.plugin.workflow.WorkflowPluginFunctionFactory;
import com.atlassian.upm.license.storage.lib.ThirdPartyPluginLicenseStorageManager;
import com.fenvedex.jmwe.plugins.AbstractLicensedWorkflowPluginFactory;
import com.opensymphony.workflow.loader.AbstractDescriptor;
import com.opensymphony.workflow.loader.FunctionDescriptor;
import com.opensymphony.workflow.loader.ResultDescriptor;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class AbstractWorkflowFunction extends AbstractLicensedWorkflowPluginFactory implements WorkflowPluginFunctionFactory
{
	final public static String THROW_EXCEPTIONS ="throwExceptions";
	final public static String POSITION_MESSAGES ="positionMessages";

	protected AbstractWorkflowFunction( ThirdPartyPluginLicenseStorageManager licenseManager )
	{
		super( licenseManager );
	}

	/**
	 * The edit view receives no extra parameters from this class.
	 */
	protected void getVelocityParamsForEdit( Map<String, Object> velocityParams, AbstractDescriptor descriptor )
	{
		// Do nothing
	}

	/**
	 * The subclass should override this method, and return an EnumSet containing the position constraints applicable to it.
	 * A warning or error will be displayed for each constraint that is violated.
	 * 
	 * @return An {@link EnumSet} containing the {@link Constraints} that will be checked by this post-function
	 */
	protected EnumSet<Constraints>getPositionConstraints()
	{
		// An empty set means getWorkflowPositionViolations can report nothing, so the view shows
		// no position messages.
		return EnumSet.noneOf( Constraints.class );
	}

	/**
	 * Returns a set of violations corresponding to each of the given constraints that are violated by the position of the given post-function in the current workflow. 
	 * 
	 * @param functionDescriptor The {@link FunctionDescriptor} representing this post-function that is being viewed in the current workflow.
	 * @param constraints The list of {@link Constraints} to check against.
	 * @return A {@link EnumSet} containing each of the given constraints that are violated.
	 */
	private EnumSet<Constraints> getWorkflowPositionViolations( FunctionDescriptor functionDescriptor, EnumSet<Constraints> constraints )
	{
		// The cast requires the function's parent to be a ResultDescriptor; any other parent fails
		// with ClassCastException.
		final List<FunctionDescriptor>postFunctions = (( ResultDescriptor ) functionDescriptor.getParent()).getPostFunctions();

		@SuppressWarnings( "unused" )
		final Map<?, ?>thisArguments = functionDescriptor.getArgs();

		// A value of -1 means that post-function was not found in the list.
		int currentPostFunctionPos = -1;
		int changeHistoryPos = -1;
		int createInitiallyPos = -1;
		@SuppressWarnings( "unused" )
		int updateIssueStatusPos = -1;

		int pos = 0;
		// Post-functions are matched by identity for this function. Other post-functions are
		// matched by module key or by class.name substring. Because the checks form an else-if
		// chain, each entry is classified at most once. If a class appears more than once, its
		// last position wins.
		for( FunctionDescriptor postFunction : postFunctions )
		{
			if( postFunction == functionDescriptor )
			{
				currentPostFunctionPos = pos;
			}
			else if (   postFunction.getArgs() != null
					 && ( "com.atlassian.jira.plugin.system.workflowgeneratechangehistory-function".equals( postFunction.getArgs().get( "full.module.key" ) )
						  || postFunction.getArgs().get( "class.name" ) != null && (( String ) postFunction.getArgs().get( "class.name" )).contains( "com.atlassian.jira.workflow.function.issue.GenerateChangeHistoryFunction" ) ))
			{
				changeHistoryPos = pos;
			}
			else if ( postFunction.getArgs() != null && postFunction.getArgs().get( "class.name" ) != null && (( String ) postFunction.getArgs().get( "class.name" )).contains( "com.atlassian.jira.workflow.function.issue.IssueCreateFunction" ) )
			{
				createInitiallyPos = pos;
			}
			else if ( postFunction.getArgs() != null && postFunction.getArgs().get( "class.name" ) != null && (( String ) postFunction.getArgs().get( "class.name" )).contains( "com.atlassian.jira.workflow.function.issue.UpdateIssueStatusFunction" ) )
			{
				updateIssueStatusPos = pos;
			}

			++pos;
		}

		final EnumSet<Constraints> violations = EnumSet.noneOf( Constraints.class );
		// Example: create at index 0 and this function at index 2 gives 2 > 0, so BEFORE_CREATE is
		// reported. A missing create function (-1) reports nothing.
		if ( constraints.contains( Constraints.BEFORE_CREATE ) && createInitiallyPos >= 0 && currentPostFunctionPos > createInitiallyPos )
		{
			violations.add( Constraints.BEFORE_CREATE );
		}
		// Example: this function at index 0 and create at index 1 gives 0 < 1, so AFTER_CREATE is
		// reported.
		if (    constraints.contains( Constraints.AFTER_CREATE )
			 && createInitiallyPos >= 0
			 && currentPostFunctionPos < createInitiallyPos )
		{
			violations.add( Constraints.AFTER_CREATE );
		}
		// Example: change history at index 1 and this function at index 3 gives 3 > 1, so
		// BEFORE_HISTORY is reported.
		if ( constraints.contains( Constraints.BEFORE_HISTORY ) && changeHistoryPos >= 0 && currentPostFunctionPos > changeHistoryPos )
		{
			violations.add( Constraints.BEFORE_HISTORY );
		}
		// Same comparison as AFTER_CREATE, but against the change-history position.
		if (    constraints.contains( Constraints.AFTER_HISTORY )
			 && changeHistoryPos >= 0
			 && currentPostFunctionPos < changeHistoryPos )
		{
			violations.add( Constraints.AFTER_HISTORY );
		}

		return violations;
	}

	@SuppressWarnings( "unchecked" )
	protected void getVelocityParamsForView( Map<String, Object> velocityParams, AbstractDescriptor descriptor )
	{
		// The raw stored flag value is exposed to the view template.
		velocityParams.put( THROW_EXCEPTIONS, (( FunctionDescriptor ) descriptor ).getArgs().get( THROW_EXCEPTIONS ) );

		// Only the constraints the subclass declares are checked.
		final EnumSet<Constraints> violations = getWorkflowPositionViolations( ( FunctionDescriptor ) descriptor, getPositionConstraints() );
		velocityParams.put( POSITION_MESSAGES, getPositionErrorMsg( violations ) );
	}

	/**
	 * EnumSet iterates in declaration order, so messages appear as BEFORE_CREATE, AFTER_CREATE,
	 * BEFORE_HISTORY, AFTER_HISTORY. BEFORE_* cases map to "warning" and AFTER_* cases to "error".
	 * The texts contain HTML tags.
	 */
	private List<PositionMessage> getPositionErrorMsg(EnumSet<Constraints> violations) {
		final List<PositionMessage> messages = new ArrayList<PositionMessage>();
		for ( Constraints violation : violations )
		{
			switch( violation )
			{
				case BEFORE_HISTORY:
					messages.add(new PositionMessage("warning","This post-function should generally be positioned <i>before</i> the <b>Update change history for an issue and store the issue in the database</b> post-function."));
					break;
				case AFTER_HISTORY:
					messages.add(new PositionMessage("error","This post-function must be positioned <i>after</i> the <b>Update change history for an issue and store the issue in the database</b> post-function."));
					break;
				case BEFORE_CREATE:
					messages.add(new PositionMessage("warning","This post-function should generally be positioned <i>before</i> the <b>Creates this issue originally</b> post-function, unless it accesses issue links (including Parent and Epic links) or certain system fields. If the post-function fails when positioned <i>before</i> the <b>Creates this issue originally</b> post-function, try placing it <i>after</i> (and ignore this warning)."));
					break;
				case AFTER_CREATE:
					messages.add(new PositionMessage("error","This post-function must be moved to <i>after</i> the <b>Creates this issue originally</b> post-function."));
					break;
			}
		}
		return messages;
	}

	@SuppressWarnings( "unchecked" )
	public Map<String, ?> getDescriptorParams( Map<String, Object> inputParams )
	{
		// A fresh map that subclasses extend with their own keys after calling this method.
		Map<String, String> params = new HashMap<String, String>();

		try
		{
			params.put( THROW_EXCEPTIONS, extractSingleParam( inputParams, THROW_EXCEPTIONS ) );
		} 
		catch ( IllegalArgumentException e )
		{
			// Extraction failure stores "false" instead of leaving the key absent.
			params.put(  THROW_EXCEPTIONS, "false" );
		}

    	return params;
	}


    /**
     * An enumeration denoting the different post-function position constraints that can be tested with,
     * and checked against {@link AbstractWorkflowFunction#getWorkflowPositionViolations}.
     */
    public static enum Constraints { BEFORE_CREATE, AFTER_CREATE, BEFORE_HISTORY, AFTER_HISTORY }

	/**
	 * Inner class carrying one severity ("warning" or "error") and an HTML text, read by the view
	 * template through its getters.
	 */
	public class PositionMessage {
		private String message;
		private String severity;

		/**
		 * The argument order is severity first and message second, the reverse of the field order.
		 */
		public PositionMessage(String severity, String message) {
			this.message = message;
			this.severity = severity;
		}

		public String getMessageHtml() {
			return message;
		}

		public String getSeverity() {
			return severity;
		}
	}
}
