/*
 * Allows the transition only while the issue's parent is in one of the configured statuses. Issues
 * without a parent pass, and so does a parent whose status is null. The allowed names come from
 * "jira.parentstatuses" through WorkflowParentStatusValidator.getStringSet. A mismatch throws
 * InvalidInputException directly, using the custom error message when it is not blank, otherwise a
 * localized text listing the allowed names.
 */
package com.fenvedex.jmwe.plugins.validators;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.upm.license.storage.lib.ThirdPartyPluginLicenseStorageManager;
import com.googlecode.jsu.annotation.Argument;
import com.googlecode.jsu.util.FieldCollectionsUtils;
import com.googlecode.jsu.util.WorkflowUtils;
import com.fenvedex.groovy.ScriptManager;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.InvalidInputException;

import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

public class ParentStatusValidator extends GenericValidator {
	
    private final I18nResolver i18nResolver;

	@Argument("jira.parentstatuses")
	private String parentStatuses;

	/**
	 * Used verbatim when not blank; an empty or whitespace-only value falls back to the localized
	 * message.
	 */
	@Argument("errorMessage")
	private String errorMsg;

	public ParentStatusValidator(WorkflowUtils workflowUtils, FieldCollectionsUtils fieldCollectionsUtils, ThirdPartyPluginLicenseStorageManager licenseManager, I18nResolver i18nResolver, ScriptManager scriptManager) {
		super(workflowUtils, fieldCollectionsUtils, licenseManager, scriptManager);
		this.i18nResolver = i18nResolver;
	}

	@SuppressWarnings("unchecked")
	public void doValidate(Map transientVars, Map args, PropertySet ps) throws InvalidInputException {
		final Issue genericIssue = getIssue();

		Set<String> statuses = WorkflowParentStatusValidator.getStringSet(parentStatuses);

		Issue parentIssue = genericIssue.getParentObject();

		// Top-level issues have no parent, so they pass.
		if (parentIssue == null)
			return;

		Status parentStatus = parentIssue.getStatusObject();

		// Matching is by exact status name against the set. For example, with {Open, In Progress},
		// a parent in "Done" throws, while one in "Open" passes.
		if (parentStatus != null && !statuses.contains(parentStatus.getName()) )
			throw new InvalidInputException(
					StringUtils.isNotBlank(errorMsg) ? errorMsg :
				i18nResolver.getText(
						"com.fenvedex.jmwe.parent.status.validator.msg", StringEscapeUtils.escapeHtml(statuses.toString()) ));
	}
}
