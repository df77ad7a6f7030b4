/*
 * Evaluates a stored shared condition, which is a group of child conditions, against the current
 * transition. The group is loaded by the numeric id in the arguments. Each child configuration
 * becomes a ConditionDescriptor, and the children run in stored order through a JMWEBasicWorkflow.
 * The group's any-condition flag selects OR or AND semantics with short-circuiting. A child that
 * throws is either rethrown or logged and skipped, depending on the throwExceptions argument and
 * the caller's preference.
 */
package com.fenvedex.jmwe.plugins.conditions;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.fenvedex.jmwe.PreferencesService;
import com.fenvedex.jmwe.actions.JMWEBasicWorkflow;
import com.fenvedex.jmwe.actions.JMWEWorkflowDescriptorUtil;
import com.fenvedex.jmwe.logging.LogManagerFactory;
import com.fenvedex.jmwe.logging.services.ExecutionLogsService;
import com.fenvedex.jmwe.sharedextensions.models.SharedConditionModel;
import com.fenvedex.jmwe.sharedextensions.services.SharedConditionStorageService;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.WorkflowException;
import com.opensymphony.workflow.loader.ConditionDescriptor;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SharedCondition extends LicensedCondition {
	private final Logger log = LoggerFactory.getLogger(SharedCondition.class);
	private final SharedConditionStorageService sharedConditionStorageService;
	private final PreferencesService preferencesService;

	protected SharedCondition(PluginLicenseManager licenseManager,
	                          SharedConditionStorageService sharedConditionStorageService,
	                          PreferencesService preferencesService,
	                          LogManagerFactory logManagerFactory,
	                          ExecutionLogsService executionLogsService) {
		super(licenseManager, logManagerFactory, executionLogsService);
		this.sharedConditionStorageService = sharedConditionStorageService;
		this.preferencesService = preferencesService;
	}

	@Override
	protected boolean doPassesCondition(Map transientVars, Map args, PropertySet ps) throws WorkflowException {
		Issue issue = getIssue(transientVars);
		String sharedConditionId = (String) args.get("shared-condition-id");
		ApplicationUser currentUser = getCallerUser(transientVars, args);

		// A blank id always throws, whatever throwExceptions says. A non-numeric id fails later in
		// Integer.parseInt.
		if (StringUtils.isBlank(sharedConditionId)) {
			throw new IllegalArgumentException("Error while executing condition: Shared condition id is null");
		}

		// The running shared condition id is put into transientVars, the same map that is passed
		// to every child condition.
		transientVars.put("currentCondition", sharedConditionId);

		SharedConditionModel sharedConditionModel = sharedConditionStorageService.getById(Integer.parseInt(sharedConditionId));

		List<ConditionDescriptor> conditionDescriptors = sharedConditionModel.getConditions().stream()
			.map(conditionModel -> JMWEWorkflowDescriptorUtil.getConditionDescriptorFromConfig(conditionModel.getConfiguration()))
			.collect(Collectors.toList());

		boolean anyCondition = sharedConditionModel.isAnyCondition();
		JMWEBasicWorkflow basicWorkflow = new JMWEBasicWorkflow("caller");

		for (ConditionDescriptor conditionDescriptor : conditionDescriptors) {
			try {
				// Each child descriptor's args are tagged with the parent shared condition id
				// before that child runs.
				conditionDescriptor.getArgs().put("ContainParentSharedAction", sharedConditionId);

				boolean passed = basicWorkflow.doPassesCondition(conditionDescriptor, transientVars, ps);

				// In OR mode, the first passing child passes the group. In AND mode, the first
				// failing child fails it.
				if (anyCondition && passed) {
					return true;
				} else if (!anyCondition && !passed) {
					return false;
				}
			} catch (Exception e) {
				// A logged exception counts as neither pass nor fail; the loop continues with the
				// next child.
				if ("true".equals(args.get("throwExceptions")) || preferencesService.shouldThrowException(currentUser)) {
					throw e;
				} else {
					log.error("Error '{}' occurred while running a condition - Shared condition id: {}, " +
						"issue: {}, current condition/index: {}/{}",
						e.getMessage(), sharedConditionId, issue.getKey(), conditionDescriptor.getName(),
						conditionDescriptors.indexOf(conditionDescriptor) + 1);
				}
			}
		}
		// This is reached only without a short-circuit. OR mode fails because nothing passed, and
		// AND mode passes because nothing failed. So an empty group, or one whose children all
		// threw and were logged, passes in AND mode and fails in OR mode.
		return !anyCondition;
	}
}
