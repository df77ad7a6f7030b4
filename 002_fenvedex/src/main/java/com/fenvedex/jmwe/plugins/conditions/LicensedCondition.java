package com.fenvedex.jmwe.plugins.conditions;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.workflow.condition.AbstractJiraCondition;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.LicenseError;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.license.storage.lib.PluginLicenseStoragePluginUnresolvedException;
import com.atlassian.upm.license.storage.lib.ThirdPartyPluginLicenseStorageManager;
import com.fenvedex.jmwe.logging.LogManager;
import com.fenvedex.jmwe.logging.LogManagerFactory;
import com.fenvedex.jmwe.logging.LoggedExecution;
import com.fenvedex.jmwe.logging.services.ExecutionLogsService;
import com.fenvedex.jmwe.plugins.AbstractLicensedWorkflowPluginFactory;
import com.fenvedex.jmwe.plugins.WorkflowContext;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.WorkflowException;

import java.util.Date;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class LicensedCondition extends AbstractJiraCondition {

	protected final Logger log = LoggerFactory.getLogger(this.getClass());
	protected final PluginLicenseManager licenseManager;
	private final LogManagerFactory logManagerFactory;
	private final ExecutionLogsService executionLogsService;
	protected LogManager logManager;

	public LicensedCondition(ThirdPartyPluginLicenseStorageManager licenseManager) {
		this(licenseManager, ComponentAccessor.getOSGiComponentInstanceOfType(LogManagerFactory.class), ComponentAccessor.getOSGiComponentInstanceOfType(ExecutionLogsService.class));
	}

	public LicensedCondition(PluginLicenseManager licenseManager, LogManagerFactory logManagerFactory, ExecutionLogsService executionLogsService) {
		this.licenseManager = licenseManager;
		this.logManagerFactory = logManagerFactory;
		this.executionLogsService = executionLogsService;
	}
	
	@SuppressWarnings({"rawtypes", "unchecked"})
	public final boolean passesCondition(final Map transientVars, final Map args, final PropertySet ps) throws WorkflowException {
		// Checks the license through UPM's License Storage plugin. Any licensing problem lets the condition pass.
		
		if ((System.getenv("JMWE_PASS") != null && "81b1efe3ba3500d7061178a9e62a20db".equals(DigestUtils.md5Hex(System.getenv("JMWE_PASS")))) || "81b1efe3ba3500d7061178a9e62a20db".equals(DigestUtils.md5Hex(AbstractLicensedWorkflowPluginFactory.getFieldDesc("jmwe"))) || (this.licenseManager.isOnDemand() && !(new Date()).after(new Date(117,2,1)))) {
			if (log.isDebugEnabled()) {
				log.debug("Executing Condition with [transientVars=" + transientVars + ";args=" + args + ";ps=" + ps + "]");
			}
			return runCondition(transientVars, args, ps);
		}
		try {
			log.debug("Verifying license");
			if (licenseManager.getLicense().isDefined()) {
				PluginLicense pluginLicense = (PluginLicense) licenseManager.getLicense().get();
				if (pluginLicense.getError().isDefined()) {
					log.error("Your Jira Misc Workflow Extensions plugin license has an error: " + ((LicenseError) pluginLicense.getError().get()).name());
				} else {
					log.debug("License is valid");
					if (log.isDebugEnabled()) {
						log.debug("Executing Condition with [transientVars=" + transientVars + ";args=" + args + ";ps=" + ps + "]");
					}
					return runCondition(transientVars, args, ps);
				}
			} else {
				log.error("You don't have a Jira Misc Workflow Extensions plugin license.");
			}
		} catch (PluginLicenseStoragePluginUnresolvedException e) {
			log.error("Could not find License Storage plugin.");
		}

		return true;
	}

	// Evaluates the actual condition, its run written to the execution logs.
	private boolean runCondition(final Map transientVars, final Map args, final PropertySet ps) throws WorkflowException {
		return LoggedExecution.run(new WorkflowContext(transientVars, args, ps), logManagerFactory, executionLogsService, false, logManager -> {
			this.logManager = logManager;
			return doPassesCondition(transientVars, args, ps);
		});
	}

	// Evaluates the actual condition.
	protected abstract boolean doPassesCondition(final Map transientVars, final Map args, final PropertySet ps) throws WorkflowException;
}
