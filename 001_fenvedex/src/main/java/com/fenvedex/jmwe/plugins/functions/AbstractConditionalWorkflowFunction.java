/*
 * Adds an optional Groovy condition to a workflow function's configuration. On save, it extends
 * the parent's parameters with the use-condition flag and the encoded expression. On view, it
 * decodes the expression for the template and then lets the parent add the throwExceptions value
 * and the position messages.
 */
package com.fenvedex.jmwe.plugins.functions;

import com.atlassian.upm.license.storage.lib.ThirdPartyPluginLicenseStorageManager;
import com.opensymphony.workflow.loader.AbstractDescriptor;
import com.opensymphony.workflow.loader.FunctionDescriptor;

import java.util.Map;

public abstract class AbstractConditionalWorkflowFunction extends AbstractWorkflowFunction
{
	static final String USE_GROOVY_CONDITION = "useGroovyCondition";
	static final String GROOVY_EXPRESSION = "groovyExpression";

	protected AbstractConditionalWorkflowFunction( ThirdPartyPluginLicenseStorageManager licenseManager )
	{
		super( licenseManager );
	}


	@Override
	protected void getVelocityParamsForView( Map<String, Object> velocityParams, AbstractDescriptor descriptor )
	{
		// The flag is passed through exactly as stored in the descriptor arguments, without
		// conversion.
		velocityParams.put( USE_GROOVY_CONDITION, ( ( FunctionDescriptor ) descriptor ).getArgs().get( USE_GROOVY_CONDITION ) );
		velocityParams.put( GROOVY_EXPRESSION, Utils.decodeTemplate( ( String ) (( FunctionDescriptor ) descriptor).getArgs().get( GROOVY_EXPRESSION ) ) );
		super.getVelocityParamsForView( velocityParams, descriptor );
	}


	@SuppressWarnings( "unchecked" )
	@Override
	public Map<String, ?> getDescriptorParams( Map<String, Object> inputParams )
	{
		// Starting from the parent's map keeps throwExceptions in the result. The cast holds
		// because the parent builds a HashMap of String to String.
		Map<String, String> params = ( Map<String, String> ) super.getDescriptorParams( inputParams );

		try
		{
			// On-demand instances store only the flag, forced to "false". The expression is never
			// saved there.
			if ( !licenseManager.isOnDemand() )
			{
				params.put( USE_GROOVY_CONDITION, extractSingleParam( inputParams, USE_GROOVY_CONDITION ) );
				params.put( GROOVY_EXPRESSION, Utils.encodeTemplate( extractSingleParam( inputParams, GROOVY_EXPRESSION ) ) );
			} 
			else 
			{
				params.put( USE_GROOVY_CONDITION, "false" );
			}
		} 
		catch ( IllegalArgumentException e )
		{
			// If extracting either value throws, the flag ends as "false". This holds even when
			// the flag was already stored before the expression extraction failed.
			params.put( USE_GROOVY_CONDITION, "false" );
		}
		return params;
	}
}
