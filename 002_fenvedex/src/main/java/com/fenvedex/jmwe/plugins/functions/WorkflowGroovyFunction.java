/*
 * Backs the configuration screens of a workflow post-function that runs a Groovy script. It turns
 * stored descriptor arguments into Velocity parameters for view and edit, and turns submitted form
 * values back into arguments. The script is encoded when saved and decoded for display, while its
 * description and runAsUser are stored as given.
 */
package com.fenvedex.jmwe.plugins.functions;

import com.atlassian.upm.license.storage.lib.ThirdPartyPluginLicenseStorageManager;
import com.opensymphony.workflow.loader.AbstractDescriptor;
import com.opensymphony.workflow.loader.FunctionDescriptor;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WorkflowGroovyFunction extends AbstractWorkflowFunction {
	private Logger log = LoggerFactory.getLogger(WorkflowGroovyFunction.class);
	
	static final String RUN_AS_USER = "runAsUser";
	
	public WorkflowGroovyFunction(ThirdPartyPluginLicenseStorageManager licenseManager) {
		super(licenseManager);
		
	}

	/**
	 * Edit fills the input parameters and then the stored values, without calling the parent's
	 * edit method.
	 */
	@Override
	protected void getVelocityParamsForEdit(Map velocityParams, AbstractDescriptor descriptor) {
		getVelocityParamsForInput(velocityParams);
        getVelocityParamsForView(velocityParams, descriptor);
	}

	protected void getVelocityParamsForInput(Map velocityParams) {

	}

	@Override
	protected void getVelocityParamsForView(Map velocityParams, 
			AbstractDescriptor descriptor) {
		
        FunctionDescriptor functionDescriptor = (FunctionDescriptor) descriptor;
        velocityParams.put("groovyExpression", Utils.decodeTemplate((String) functionDescriptor.getArgs().get("groovyExpression")));
        velocityParams.put("scriptDescription", functionDescriptor.getArgs().get("scriptDescription"));
        velocityParams.put(RUN_AS_USER, functionDescriptor.getArgs().get(RUN_AS_USER));
        
        super.getVelocityParamsForView(velocityParams, descriptor);

	}

	@Override
	public Map<String, String> getDescriptorParams(Map velocityParams) {
		// Starts from the parent's parameters and adds to that map, so keys set here replace any
		// parent keys of the same name.
		Map<String, String> params = (Map<String, String>) super.getDescriptorParams(velocityParams);
        String groovyExpression;
        // A failed script or description extraction is logged as a warning and that key is left
        // out. A failed runAsUser extraction is left out silently.
        try {
            groovyExpression = Utils.encodeTemplate(extractSingleParam(velocityParams, "groovyExpression"));
            params.put("groovyExpression", groovyExpression);
        } catch (IllegalArgumentException e) {
            log.warn(e.getMessage(), e);
        }
        try {
            String scriptDescription = extractSingleParam(velocityParams, "scriptDescription");
            params.put("scriptDescription", scriptDescription);
        } catch (IllegalArgumentException e) {
            log.warn(e.getMessage(), e);
        }
        try {
        	params.put(RUN_AS_USER, extractSingleParam(velocityParams, RUN_AS_USER));
        } catch (IllegalArgumentException e) { }
        
        return params;
	}
}
