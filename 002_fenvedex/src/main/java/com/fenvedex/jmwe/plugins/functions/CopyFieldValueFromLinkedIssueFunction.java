/*
 * Copies a field's value from issues related to the transitioning issue into a field of the
 * transitioning issue. The source field comes from "field", and the destination comes from
 * "destField" or falls back to the source. The current destination value decides whether to copy
 * at all. Related issues that pass the condition have their source values merged through
 * FieldValueHolder.append in stream order. The merged value is written with FieldValueService. The
 * issue is then saved and its history recorded when shouldUpdateIssueAndGenerateHistory allows.
 */
package com.fenvedex.jmwe.plugins.functions;

import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.index.IssueIndexManager;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.issue.link.IssueLinkTypeManager;
import com.atlassian.jira.issue.util.IssueUpdater;
import com.atlassian.jira.util.BuildUtilsInfo;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.googlecode.jsu.util.WorkflowUtils;
import com.fenvedex.groovy.IssueRelationType;
import com.fenvedex.groovy.ScriptManager;
import com.fenvedex.jmwe.PreferencesService;
import com.fenvedex.jmwe.logging.LogManagerFactory;
import com.fenvedex.jmwe.logging.services.ExecutionLogsService;
import com.fenvedex.jmwe.plugins.WorkflowContext;
import com.fenvedex.workflow.utils.FieldValueHolder;
import com.fenvedex.workflow.utils.FieldValueService;
import com.fenvedex.workflow.utils.MyIssueChangeHolder;
import com.opensymphony.module.propertyset.PropertySet;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class CopyFieldValueFromLinkedIssueFunction extends AbstractPreserveChangesPostFunction {

    private static final String INWARD = "inward";

    private static final String FIELD = "field";

    private final IssueLinkManager issueLinkManager;

    private final FieldValueService fieldValueService;

    private final IssueLinkTypeManager issueLinkTypeManager;

    private final SearchService searchService;

    public CopyFieldValueFromLinkedIssueFunction(WorkflowUtils workflowUtils,
                                                 PluginLicenseManager pluginLicenseManager,
                                                 IssueUpdater issueUpdater,
                                                 IssueManager issueManager,
                                                 BuildUtilsInfo buildUtilsInfo,
                                                 IssueIndexManager issueIndexManager,
                                                 IssueLinkManager issueLinkManager,
                                                 FieldValueService fieldValueService,
                                                 PreferencesService preferencesService,
                                                 ScriptManager scriptManager,
                                                 IssueLinkTypeManager issueLinkTypeManager,
                                                 SearchService searchService,
                                                 LogManagerFactory logManagerFactory,
                                                 ExecutionLogsService executionLogsService)
    {
        super(pluginLicenseManager, issueUpdater, issueManager, buildUtilsInfo, issueIndexManager, workflowUtils, executionLogsService, preferencesService, scriptManager, logManagerFactory);
        this.issueLinkManager = issueLinkManager;
        this.fieldValueService = fieldValueService;
        this.issueLinkTypeManager = issueLinkTypeManager;
        this.searchService = searchService;
    }

    @Override
    public void executeFunction(Map<String, Object> transientVars, Map<String, String> args, PropertySet ps, MyIssueChangeHolder issueChangeHolder) {
        // sourceFieldKey is used both to find the Field and to read each linked issue's value.
        // destFieldKey may be blank.
        String sourceFieldKey = args.get("field");
        String destFieldKey = args.get("destField");
        String rawLinkType = Utils.decodeTemplate(args.get("selectedLinkType"));
        boolean appendValues = "yes".equalsIgnoreCase(args.get("appendValues"));
        boolean ignoreEmptyValue = "yes".equalsIgnoreCase(args.get("ignoreEmptyValue"));
        // Checked after the arguments are read but before any field lookup. A blank link type
        // fails the step with nothing read from any issue.
        if (StringUtils.isBlank(rawLinkType)) {
            throw new IllegalArgumentException("CopyFieldValueFromLinkedIssueFunction is not configured with a valid link type ID.");
        }

        Field sourceField = workflowUtils.getFieldFromKey(sourceFieldKey);
        // An unknown source key throws with the key in the message. No issue is changed.
        if (sourceField == null) {
            throw new IllegalArgumentException("Error while executing function : field [" + sourceFieldKey + "] not found");
        }

        // With no destination argument the value is copied into the same field it is read from,
        // now on the transitioning issue.
        Field destField = sourceField;
        if (StringUtils.isNotBlank(destFieldKey)) {
            destField = workflowUtils.getFieldFromKey(destFieldKey);
            if (destField == null) {
                throw new IllegalArgumentException("Error while executing function : field [" + destFieldKey + "] not found");
            }
        }
        MutableIssue issue = getIssue(transientVars);
        // Read from the destination field on the transitioning issue. It drives the copy decision
        // below, is exposed to condition scripts as currentValue, and is the base value when
        // appending.
        Object currentValue = fieldValueService.getFieldValueFromIssue(issue, destField, true);

        // The copy runs if the destination is null or an empty collection, if appending, or if
        // copyOnlyIfNotSet is not "yes". For example, with copyOnlyIfNotSet "yes", appendValues
        // off and a destination holding "A", nothing happens.
        if (currentValue == null || (currentValue instanceof Collection && ((Collection) currentValue).isEmpty()) || appendValues || args.get("copyOnlyIfNotSet") == null || !args.get("copyOnlyIfNotSet").equalsIgnoreCase("yes")) {
            // Stays null until a linked issue passes its condition. If none does, nothing is
            // written.
            FieldValueHolder sourceValue = null;
            final IssueRelationType issueRelationType = new IssueRelationType(rawLinkType,issueLinkTypeManager);
            // Related issues are looked up as the caller user, and the same user is passed to the
            // field write and the issue update below.
            Iterator<Issue> linkedIssues = com.fenvedex.groovy.LinkUtil.relatedIssuesStream(
                    issueLinkManager,
                    issueManager,issue,
                    issueRelationType ,
                    true,
                    true,
                    transientVars,
                    new WorkflowContext(transientVars, args, ps).toString(),
                    getOriginalIssue(transientVars),
                    scriptManager,
                    searchService,
                    1000,
                    getCallerUser(transientVars, args)
            ).iterator();
            while (linkedIssues.hasNext()) {
                Issue linkedIssue = linkedIssues.next();
                // Built before the condition runs, so the source value is read even for issues the
                // condition then skips.
                FieldValueHolder valueHolder = fieldValueService.createFieldValueHolder(linkedIssue, sourceFieldKey, true);
                // A false condition skips just this linked issue with continue, and later issues
                // are still merged.
                if(!this.checkConditionalExecution(transientVars, args, ps, x -> x.addIssueVariable("linkedIssue",linkedIssue).addIssueVariable("relatedIssue",linkedIssue).addVariable("currentValue",currentValue).evalAsBoolean())) continue;
                if (sourceValue == null) {
                    sourceValue = valueHolder;
                } else {
                    // append returns the combined holder, so with linked issues A, B and C the
                    // result is A.append(B).append(C).
                    sourceValue = sourceValue.append(valueHolder);
                }
            }
            // A merged value that is empty is still written unless ignoreEmptyValue is "yes".
            if (sourceValue != null && !(ignoreEmptyValue && sourceValue.isEmpty())) {
                // When appending, currentValue is passed as the base for the new values. Otherwise
                // null is passed. createMissingValues is "yes" or off, read directly from args.
                fieldValueService.setFieldValue(issue, destField, sourceValue, appendValues ? currentValue : null, issueChangeHolder, false, "yes".equalsIgnoreCase(args.get("createMissingValues")), getCallerUser(transientVars, args), false);
                // When this returns false, setFieldValue has already run but the issue is not
                // saved and no history is recorded here.
                if (shouldUpdateIssueAndGenerateHistory(issue, transientVars, args)) {
                    super.updateIssue(issue, issueChangeHolder.getChangeItems(), getCallerUser(transientVars, args), false, true);
                    recordChangesForIssue(getCallerUser(transientVars, args), issue, issueChangeHolder.getChangeItems());
                }
            }
        }
    }
}
