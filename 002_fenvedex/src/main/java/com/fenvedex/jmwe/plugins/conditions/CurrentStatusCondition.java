/*
 * Passes a transition depending on whether the issue's current status is among the configured
 * ones. The status ids are parsed from jira.previousstatus by WorkflowCurrentStatusCondition's
 * static helper. A jira.not value of "yes" inverts the test.
 */
package com.fenvedex.jmwe.plugins.conditions;

import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.upm.license.storage.lib.ThirdPartyPluginLicenseStorageManager;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.WorkflowException;

import java.util.Collection;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CurrentStatusCondition extends LicensedCondition {

	private Logger log = LoggerFactory.getLogger(CurrentStatusCondition.class);
	private final ConstantsManager constantsManager;

	public CurrentStatusCondition(final ThirdPartyPluginLicenseStorageManager licenseManager, final ConstantsManager constantsManager) {
		super(licenseManager);
		this.constantsManager = constantsManager;
	}

	@SuppressWarnings("unchecked")
	@Override
	public boolean doPassesCondition(final Map transientVars, final Map args, final PropertySet ps) throws WorkflowException {
		Issue genericIssue = getIssue(transientVars);
		// A stored value that is not purely digits and commas is looked up as a status name and
		// yields at most one id.
		Collection<String> statusesToLookFor = WorkflowCurrentStatusCondition.getSelectedStatusIds(args, constantsManager);
		boolean not = "yes".equals(args.get("jira.not"));
		log.debug("Issue " + genericIssue.getKey() + ": looking for " + statusesToLookFor + " status");

		// The two checks together act as an exclusive-or: with statuses [1,3] and an issue in
		// status 3, the result is true normally and false when not is set.
		if (not == false && statusesToLookFor.contains(genericIssue.getStatusObject().getId()))
			return true;
		if (not == true && !statusesToLookFor.contains(genericIssue.getStatusObject().getId()))
			return true;
		return false;
	}
}
