/*
 * Copies field values from a set of source issues into each issue in a set of destination issues.
 * Both sets are resolved through configured relation types, relative to the transition's issue.
 * executeFunction parses the field-pair configuration and both relation types, then streams the
 * destination issues and hands each one to processIssue inside an iteration log context. For every
 * field pair, processIssue merges the values of the source issues that pass the conditional script
 * and then writes, removes or skips that value on the destination. Changes to the transition's own
 * issue go into the caller's change holder, while every other destination gets its own holder and
 * is saved at once.
 */
package com.fenvedex.jmwe.plugins.functions;

import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.ModifiedValue;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.index.IssueIndexManager;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.issue.link.IssueLinkTypeManager;
import com.atlassian.jira.issue.util.DefaultIssueChangeHolder;
import com.atlassian.jira.issue.util.IssueUpdater;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.BuildUtilsInfo;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.googlecode.jsu.util.WorkflowUtils;
import com.fenvedex.groovy.IssueRelationType;
import com.fenvedex.groovy.ScriptManager;
import com.fenvedex.jmwe.PreferencesService;
import com.fenvedex.jmwe.logging.LogManagerFactory;
import com.fenvedex.jmwe.logging.models.ExecutionLocation;
import com.fenvedex.jmwe.logging.services.ExecutionLogsService;
import com.fenvedex.jmwe.plugins.GenericUserService;
import com.fenvedex.jmwe.plugins.WorkflowContext;
import com.fenvedex.workflow.utils.FieldValueHolder;
import com.fenvedex.workflow.utils.FieldValueService;
import com.fenvedex.workflow.utils.MyIssueChangeHolder;
import com.opensymphony.module.propertyset.PropertySet;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;

/**
 * Post-function that copies fields across related issues, one destination issue at a time.
 */
public class CopyIssueFieldsFunction extends AbstractPreserveChangesPostFunction {

	private final WorkflowUtils workflowUtils;

	private final IssueLinkManager issueLinkManager;

	private final FieldValueService fieldValueService;

	private final IssueLinkTypeManager issueLinkTypeManager;

	private final SearchService searchService;

	private final GenericUserService genericUserService;

	protected CopyIssueFieldsFunction(PluginLicenseManager pluginLicenseManager,
									  IssueUpdater issueUpdater, IssueManager issueManager, BuildUtilsInfo buildUtilsInfo,
									  IssueIndexManager issueIndexManager, WorkflowUtils workflowUtils, PreferencesService preferencesService, ScriptManager scriptManager, LogManagerFactory logManagerFactory, IssueLinkManager issueLinkManager, FieldValueService fieldValueService, IssueLinkTypeManager issueLinkTypeManager, SearchService searchService, GenericUserService genericUserService, ExecutionLogsService executionLogsService) {
		super(pluginLicenseManager, issueUpdater, issueManager, buildUtilsInfo, issueIndexManager, workflowUtils, executionLogsService, preferencesService, scriptManager, logManagerFactory);
		this.workflowUtils = workflowUtils;
		this.issueLinkManager = issueLinkManager;
		this.fieldValueService = fieldValueService;
		this.issueLinkTypeManager = issueLinkTypeManager;
		this.searchService = searchService;
		this.genericUserService = genericUserService;
	}

	@Override
	protected void executeFunction(Map<String, Object> transientVars, Map<String, String> args, PropertySet ps, MyIssueChangeHolder changeHolder) throws Exception {
		// The field-pair configuration is mandatory, and a blank value aborts before any issue is
		// read.
		final String copyFieldConfig = args.get("copyFieldsConfig");
		if (StringUtils.isBlank(copyFieldConfig)) {
			throw new IllegalArgumentException("Error while executing function : field configuration information not found");
		}
		List<CopyFieldConfig> copyFieldInfoList = WorkflowCopyIssueFieldsFunction.getCopyFieldsInfoList(copyFieldConfig, workflowUtils);
		// Notifications default to on: a missing argument gives true, "YES" gives true, and any
		// other value such as "no" gives false.
		final boolean sendNotification = "yes".equalsIgnoreCase(args.get("sendNotification")) || args.get("sendNotification") == null;

		// The source relation says where values are read from and the destination relation says
		// which issues receive them; both are resolved against the current issue.
		IssueRelationType sourceIssueRelationType = new IssueRelationType(Utils.decodeTemplate(args.get("selectedLinkTypeSource")), issueLinkTypeManager);
		IssueRelationType destinationIssueRelationType = new IssueRelationType(Utils.decodeTemplate(args.get("selectedLinkTypeDestination")), issueLinkTypeManager);

		MutableIssue currentIssue = getIssue(transientVars);

		// The run-as user is resolved once and then used for the destination lookup, for every
		// source lookup in processIssue, for the writes and for the saves.
		ApplicationUser runAsUser = genericUserService.getRunAsUser(transientVars, args, ps, getCallerUser(transientVars, args), getIssue(transientVars));

		Stream<Issue> linkedIssueStream = com.fenvedex.groovy.LinkUtil.relatedIssuesStream(issueLinkManager, issueManager, currentIssue, destinationIssueRelationType, true, true, transientVars, new WorkflowContext(transientVars, args).toString(), getOriginalIssue(transientVars), scriptManager, searchService, 1000, runAsUser);

		linkedIssueStream.forEach(destIssue -> {
			logManager.pushLocationContext(new ExecutionLocation.Iteration(destIssue.getKey()));
			// Only the destination equal to the current issue shares the caller's change holder;
			// for any other destination null is passed, which makes processIssue use a private
			// holder and save the issue itself.
			processIssue(transientVars, args, ps, copyFieldInfoList, destIssue, sendNotification, runAsUser, sourceIssueRelationType, (destIssue.equals(currentIssue) ? changeHolder : null));
			logManager.popLocationContext();
		});
	}

	/**
	 * Applies every configured field pair to one destination issue, collecting changes and saving
	 * at most once after all pairs are handled.
	 */
	private void processIssue(Map<String, Object> transientVars, Map<String, String> args, PropertySet ps, List<CopyFieldConfig> copyFieldInfoList, Issue destIssue, boolean sendNotification, ApplicationUser runAsUser, IssueRelationType sourceIssueRelationType, MyIssueChangeHolder currentIssueChangeHolder) {
		MutableIssue modifiableDestIssue = null;
		DefaultIssueChangeHolder changeHolder = currentIssueChangeHolder;
		boolean isCurrentIssue = true;
		// Errors are rethrown if either the function argument is exactly "true" or the calling
		// user's preference asks for it; otherwise they are only logged.
		boolean throwExceptions = (args != null && "true".equals(args.get("throwExceptions"))) || preferencesService.shouldThrowException(getCallerUser(transientVars, args));
		if (changeHolder == null) {
			changeHolder = new DefaultIssueChangeHolder();
			isCurrentIssue = false;
		}

		for (CopyFieldConfig copyFieldInfo : copyFieldInfoList) {
			// A source or destination key that resolves to no field is logged, and only that pair
			// is skipped.
			Field sourceField = workflowUtils.getFieldFromKey(copyFieldInfo.getSourceField());
			if (sourceField == null) {
				log.error("field [" + copyFieldInfo.getSourceField() + "] not found");
				continue;
			}
			// A blank destination key means the value is copied into the same field it was read
			// from.
			Field destinationField = sourceField;
			if (StringUtils.isNotBlank(copyFieldInfo.getDestinationField())) {
				destinationField = workflowUtils.getFieldFromKey(copyFieldInfo.getDestinationField());
				if (destinationField == null) {
					log.error("field [" + copyFieldInfo.getDestinationField() + "] not found");
					continue;
				}
			}
			CopyFieldConfig.FieldOption fieldOption = copyFieldInfo.getOptions();
			// The destination's value is read once per pair, before any write, and drives the
			// "only if not set" test, append mode and removal.
			Object currentValue = fieldValueService.getFieldValueFromIssue(destIssue, destinationField, true);
			// Removal works only on collection values. With a single-valued current value the
			// removal branch below writes nothing for this pair.
			boolean removeFromCollectionValue = fieldOption != null && fieldOption.isRemoveValues() && (currentValue instanceof Collection);
			// Skips the pair when the destination already has a value (non-null, and not an empty
			// collection) and "copy only if not set" is on, unless append or remove mode overrides
			// it. A current value of "High" skips, while an empty list still copies.
			if ((currentValue != null && (!(currentValue instanceof Collection) || !((Collection<?>) currentValue).isEmpty())) && fieldOption != null && !fieldOption.isAppendValues() && fieldOption.isCopyOnlyIfNotSet() && !fieldOption.isRemoveValues()) {
				continue;
			}
			FieldValueHolder valueHolder;
			FieldValueHolder newValue = null;
			// Source issues are resolved again for every pair, always relative to the transition's
			// issue rather than the destination.
			for (Iterator<Issue> issueIterator = com.fenvedex.groovy.LinkUtil.relatedIssuesStream(issueLinkManager, issueManager, getIssue(transientVars), sourceIssueRelationType, true, true, transientVars, new WorkflowContext(transientVars, args, ps).toString(), getOriginalIssue(transientVars), scriptManager, searchService, 1000, runAsUser).iterator(); issueIterator.hasNext(); ) {
				Issue sourceIssue = issueIterator.next();
				valueHolder = null;
				// The "old value" option reads the value recorded before this transition's change,
				// taken from the source issue's modified-fields map; if the field was not
				// modified, the current value is used.
				if (fieldOption != null && fieldOption.isUseOldValue()) {
					// get old value from issue modified fields
					ModifiedValue mv = ((MutableIssue) sourceIssue).getModifiedFields().get(copyFieldInfo.getSourceField());
					if (mv != null) {
						valueHolder = fieldValueService.createFieldValueHolder(copyFieldInfo.getSourceField(), mv.getOldValue(), true);
					}
					else {
						// get current value
						valueHolder = fieldValueService.createFieldValueHolder(sourceIssue, copyFieldInfo.getSourceField(), true);
					}
				}
				else {
					valueHolder = fieldValueService.createFieldValueHolder(sourceIssue, copyFieldInfo.getSourceField(), true);
				}
				// The condition is evaluated once per source issue, with that issue, the
				// destination and the destination's pre-write value exposed to the script.
				boolean doAction = checkConditionalExecution(transientVars, args, ps, x -> x.addIssueVariable("linkedIssue", sourceIssue)
						.addIssueVariable("relatedIssue", sourceIssue)
						.addVariable("currentValue", currentValue)
						.addIssueVariable("sourceIssue", sourceIssue)
						.addIssueVariable("destinationIssue", destIssue)
						.evalAsBoolean());

				if (doAction) {
					// The first passing source starts the value and later ones are appended. With
					// sources v1, v2 and v3, where v2 fails, the result is v1.append(v3).
					if (newValue == null) {
						newValue = valueHolder;
					}
					else {
						newValue = newValue.append(valueHolder);
					}
				}
			}

			// Nothing is written when no source passed the condition, or when the merged value is
			// empty and empty values are to be ignored.
			if (newValue == null || (fieldOption != null && fieldOption.isIgnoreEmptyValue() && newValue.isEmpty())) {
				continue;
			}

			if (Objects.isNull(modifiableDestIssue)) {
				// The destination is loaded as a mutable issue lazily, and at most once, only
				// after some pair actually has a value to write.
				modifiableDestIssue = destIssue instanceof MutableIssue ? (MutableIssue) destIssue : issueManager.getIssueObject(destIssue.getId());
			}

			if (fieldOption != null && fieldOption.isRemoveValues()) {
				if (removeFromCollectionValue) {
					// Keeps the current elements that are not among the collected values. For
					// example, current [a, b, c] minus collected [b] gives [a, c]. This assumes
					// the merged value's original value is a Collection.
					final Collection<Object> newValues = (Collection<Object>) newValue.getOriginalValue();
					@SuppressWarnings("rawtypes") final List remainingValues = ((Collection<?>) currentValue).stream().filter(val -> !newValues.contains(val)).collect(Collectors.toList());
					final FieldValueHolder remainingValuesHolder = fieldValueService.createFieldValueHolder(destinationField.getId(), remainingValues, false);
					try {
						fieldValueService.setFieldValue(modifiableDestIssue, destinationField, remainingValuesHolder, null, changeHolder, false, fieldOption != null && fieldOption.isCreateMissingValues(), runAsUser, false);
					}
					catch (Exception e) {
						// Rethrowing abandons the remaining pairs and the save; logging lets the
						// next pair continue.
						if (throwExceptions) {
							throw e;
						}
						log.error("Could not copy field value from source field ['" + copyFieldInfo.getSourceField() + "'] to the destination field ['" + copyFieldInfo.getDestinationField() + "']", e);
					}
				}
			}
			else {
				try {
					// In append mode the current value is passed so that setFieldValue can combine
					// it with the new one; otherwise it is replaced.
					fieldValueService.setFieldValue(modifiableDestIssue, destinationField, newValue, fieldOption != null && fieldOption.isAppendValues() ? currentValue : null, changeHolder, false, fieldOption != null && fieldOption.isCreateMissingValues(), runAsUser, false);
				}
				catch (Exception e) {
					if (throwExceptions) {
						throw e;
					}
					log.error("Could not copy field value from source field ['" + copyFieldInfo.getSourceField() + "'] to the destination field ['" + copyFieldInfo.getDestinationField() + "']", e);
				}
			}

		}
		// No save happens when no pair produced a value to write.
		if (Objects.nonNull(modifiableDestIssue)) {
			if (isCurrentIssue) {
				// For the current issue, the save and the history are left to
				// shouldUpdateIssueAndGenerateHistory and are attributed to the calling user.
				if (shouldUpdateIssueAndGenerateHistory(destIssue, transientVars, args)) {
					updateIssue(modifiableDestIssue, changeHolder.getChangeItems(), runAsUser, sendNotification, true);
					recordChangesForIssue(getCallerUser(transientVars, args), modifiableDestIssue, changeHolder.getChangeItems());
				}
			}
			else {
				// Other destinations are always saved under the run-as user, but history is
				// recorded only when some change item was produced.
				updateIssue(modifiableDestIssue, changeHolder.getChangeItems(), runAsUser, sendNotification, true);
				if(!changeHolder.getChangeItems().isEmpty()) {
					recordChangesForIssue(runAsUser, destIssue, changeHolder.getChangeItems());
				}
			}
		}
	}
}
