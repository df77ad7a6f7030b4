package com.fenvedex.jmwe.plugins.conditions;

import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.fenvedex.jmwe.logging.LogManagerFactory;
import com.fenvedex.jmwe.logging.services.ExecutionLogsService;
import com.fenvedex.jmwe.plugins.GenericUserService;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.WorkflowException;

import java.util.Map;

/**
 * The user condition (twin of GenericUserValidator): the transition is offered when the user (the current user, or
 * the users of a field) passes the user tests configured by WorkflowGenericUserCondition.
 */
public class GenericUserCondition extends LicensedCondition {
	private final GenericUserService genericUserService;

	public GenericUserCondition(PluginLicenseManager licenseManager, GenericUserService genericUserService,
			LogManagerFactory logManagerFactory, ExecutionLogsService executionLogsService) {
		super(licenseManager, logManagerFactory, executionLogsService);
		this.genericUserService = genericUserService;
	}

	@Override
	protected boolean doPassesCondition(final Map transientVars, final Map args, final PropertySet ps) throws WorkflowException {
		ErrorCollection errors = genericUserService.executeUserTests(getIssue(transientVars), transientVars, args, ps);
		if (errors.hasAnyErrors()) {
			log.debug("User condition not met: " + errors.getErrorMessages());
			return false;
		}
		return true;
	}
}
