/*
 * Fails a transition when a required field that applies to the issue has no value. Field keys come
 * from hidFieldsList, with "@@" separators, when it is set, and otherwise from the comma-separated
 * fieldKey. Each key is resolved to a field and read by a rule for its kind: the transition
 * comment, the first new attachment, the new worklog, the link keys being added, versions
 * including archived ones already chosen, or the issue value for anything else. A null value or an
 * empty collection reports an error through setExceptionMessage, with messages for both the
 * on-screen case and the hidden case.
 */
package com.fenvedex.jmwe.plugins.validators;

import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.fields.IssueLinksSystemField;
import com.atlassian.jira.project.version.VersionManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.upm.license.storage.lib.ThirdPartyPluginLicenseStorageManager;
import com.googlecode.jsu.annotation.Argument;
import com.googlecode.jsu.util.FieldCollectionsUtils;
import com.googlecode.jsu.util.WorkflowUtils;
import com.fenvedex.groovy.ScriptManager;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.InvalidInputException;
import com.opensymphony.workflow.WorkflowException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class FieldRequiredValidator extends GenericValidator {
	@Argument("fieldKey")
	private String fieldKey;

	@Argument("hidFieldsList")
	private String fieldsListFromCloud;

	@Argument("errorMessage")
	private String errorMsg;

	private final I18nHelper.BeanFactory beanFactory;

	private final VersionManager versionManager;

	private final JiraAuthenticationContext jiraAuthenticationContext;
	
    private final CustomFieldManager customFieldManager;


	public FieldRequiredValidator(WorkflowUtils workflowUtils, FieldCollectionsUtils fieldCollectionsUtils,
			ThirdPartyPluginLicenseStorageManager licenseManager,
			I18nHelper.BeanFactory beanFactory, VersionManager versionManager,
			JiraAuthenticationContext jiraAuthenticationContext,
			CustomFieldManager customFieldManager,
			ScriptManager scriptManager) {

		super(workflowUtils, fieldCollectionsUtils, licenseManager, scriptManager);
		this.beanFactory = beanFactory;
		this.versionManager = versionManager;
		this.jiraAuthenticationContext = jiraAuthenticationContext;
		this.customFieldManager = customFieldManager;
	}

	@Override
	@SuppressWarnings("unchecked")
	protected void doValidate(Map transientVars, Map args, PropertySet ps)
			throws com.opensymphony.workflow.InvalidInputException,
			WorkflowException {
		String fieldList;

		if (StringUtils.isBlank(fieldsListFromCloud)) {
			fieldList = this.fieldKey;
		} else {
			// For "summary@@priority@@" this gives "summary,priority," and then
			// "summary,priority"; only one trailing comma is removed.
			fieldList = fieldsListFromCloud.replaceAll("@@", ",");

			if (fieldList.endsWith(",")) {
				fieldList = fieldList.substring(0, fieldList.length() - 1);
			}
		}

		// Reached only when hidFieldsList is blank and fieldKey is null.
		if (fieldList == null) {
			throw new com.opensymphony.workflow.InvalidInputException(
                                                                      "No field was specified for Field Required validator");
		}

		String[] fields = fieldList.split(",");
		Issue issue = getIssue();
		Issue originalissue = getOriginalIssue();

		for (String fieldKey : fields) {
			Object fieldValue;
			Field field = this.workflowUtils.getFieldFromKey(fieldKey);

			// Fields the issue does not have are skipped and only logged at debug level.
			if (this.fieldCollectionsUtils.isIssueHasField(issue, field)) {
				if ("comment".equals(field.getId()))
					fieldValue = getTransitionComment();
				else if ("attachment".equals(field.getId())) {
					try {
						// Any failure, such as no attachment change or an empty list, leaves the
						// value null, so the field counts as missing.
						fieldValue = ((List) ((MutableIssue) issue)
								.getModifiedFields().get("attachment")
								.getNewValue()).get(0);
					} catch (Exception e) {
						fieldValue = null;
					}
				} else if ("timespent".equals(field.getId())) {
					try {
						// Time spent counts as present only when the worklog entry was modified.
						// Otherwise the map lookup yields null, the chained call throws, and the
						// value becomes null.
						fieldValue = ((MutableIssue) issue)
								.getModifiedFields().get("worklog")
								.getNewValue();
					} catch (Exception e) {
						fieldValue = null;
					}
				} else if ("issuelinks".equals(field.getId())) {
					// An issue with a key but no ID ends the whole validation here, so fields
					// later in the list are not checked.
					if ((issue.getId() == null) && (issue.getKey() != null)) {
						return;
					}

					try {
						// The value is the link keys from the validation result of the new link
						// value; any failure to reach them counts as missing.
						fieldValue = ((IssueLinksSystemField.IssueLinkingValue) ((MutableIssue) issue)
								.getModifiedFields().get("issuelinks")
								.getNewValue()).getValidationResult()
								.getLinkKeys();
					} catch (Exception e) {
						fieldValue = null;
					}
				} else if ("versions".equals(field.getId())) {
					// A new issue with no original gets an empty list, so no archived versions are
					// kept.
					Collection originalAffectedVersions = originalissue != null ? originalissue
							.getAffectedVersions() : new ArrayList<>();
					fieldValue = this.getVersionsWithArchived(issue, field,
							originalAffectedVersions);
				} else if ("fixVersions".equals(field.getId())) {
					Collection originalFixVersions = originalissue != null ? originalissue
							.getFixVersions() : new ArrayList<>();
					fieldValue = this.getVersionsWithArchived(issue, field,
							originalFixVersions);
				} else {
					fieldValue = this.workflowUtils.getFieldValueFromIssue(
							issue, field, true);

					// For this one custom field type, the string "Empty" is treated as no value.
					if (this.customFieldManager.isCustomField(fieldKey)
							&& this.customFieldManager
									.getCustomFieldObject(field.getId())
									.getCustomFieldType().getKey()
									.equals("ru.mail.jira.plugins.lf.queryfields:mailru-linker-field")
							&& "Empty".equals(fieldValue)) {

						fieldValue = null;
					}
                }

                // A value of the account class named here counts as missing when its reflectively
                // called getId() equals -1. If the method cannot be called, the value is kept.
                if ((fieldValue != null)
                        && (fieldValue.getClass().getName().equals("com.tempoplugin.accounts.account.api.Account"))) {
                    try {
                        Method getId = fieldValue.getClass().getMethod("getId");

                        if (getId.invoke(fieldValue).equals(-1)) {
							fieldValue = null;
						}
					} catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException ignored) {
                        // keep the value as it is
                    }
                }

                // Only null and empty collections count as missing here; an empty string does not.
                if ((fieldValue == null)
                        || ((fieldValue instanceof Collection) && (((Collection) fieldValue).size() == 0))) {
					I18nHelper i18nh = this.beanFactory
							.getInstance(this.jiraAuthenticationContext
									.getUser());
					// A configured errorMessage has %field% replaced by the field name, so
					// "%field% is required" becomes "Priority is required". A blank one falls back
					// to separate translated texts for a field on screen and a hidden field.
					String messageIfOnScreen = (this.errorMsg != null)
							&& !this.errorMsg.trim().isEmpty() ? this.errorMsg
							.replace("%field%", field.getName()) : i18nh
							.getText(
									"com.fenvedex.jmwe.fieldrequiredvalidator.withfield",
									field.getName());
					String messageIfHidden = (this.errorMsg != null)
							&& !this.errorMsg.trim().isEmpty() ? this.errorMsg
							.replace("%field%", field.getName()) : i18nh
							.getText(
									"com.fenvedex.jmwe.fieldsrequiredvalidator.field_not_present",
									field.getName());
					setExceptionMessage(field, messageIfOnScreen, messageIfHidden);
				}
			} else if (this.log.isDebugEnabled()) {
				this.log.debug(new StringBuilder()
								.append((issue.getKey() != null) ? issue.getKey() : "<New Issue>")
								.append(": Field '")
								.append(field.getName()).append(" - ")
								.append(field.getId())
								.append("' is not assigned for the issue")
								.toString());
			}
		}
	}

	/**
	 * Archived versions of the issue's project are narrowed to those already selected, and then
	 * the current selection is added, so an archived version chosen before still counts as a
	 * value. An empty result becomes null, which makes the field missing.
	 */
	@SuppressWarnings("unchecked")
	private Collection getVersionsWithArchived(Issue issue,
			Field field, Collection alreadySelectedVersions) {
		Collection archived = this.versionManager
				.getVersionsArchived(issue.getProjectObject());
		archived.retainAll(alreadySelectedVersions);

		Object selected = this.workflowUtils.getFieldValueFromIssue(issue,
				field, false);

		if (selected != null) {
			archived.addAll((Collection) selected);
		}
		
		return archived.isEmpty() ? null : archived;
	}
}
