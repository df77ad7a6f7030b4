/*
 * Workflow post-function that sets one field on each issue related to the transitioning issue
 * through a configured link type, using a literal value, a Groovy expression or a template.
 * executeFunction checks the link type and the field, builds one shared GroovyExpression with the
 * issue-level variables, resolves the run-as user and streams the related issues. processIssue
 * then handles each of them. Per-issue variables are set on the shared expression before
 * evaluation and cleared afterwards, so the code relies on issues being processed one at a time.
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
import com.atlassian.jira.issue.util.DefaultIssueChangeHolder;
import com.atlassian.jira.issue.util.IssueUpdater;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.BuildUtilsInfo;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.googlecode.jsu.util.WorkflowUtils;
import com.fenvedex.groovy.GroovyExpression;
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
import com.opensymphony.workflow.WorkflowException;

import java.util.Collection;
import java.util.Map;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;

import static com.fenvedex.groovy.LinkUtil.relatedIssuesStream;

public class SetFieldValueOfLinkedIssuesFunction extends AbstractPreserveChangesPostFunction {

    private final FieldValueService fieldValueService;
    private final IssueLinkManager issueLinkManager;
    private final UserManager userManager;
    private final ScriptManager scriptManager;
    private final IssueLinkTypeManager issueLinkTypeManager;
    private final SearchService searchService;
    private final GenericUserService genericUserService;

    public SetFieldValueOfLinkedIssuesFunction(WorkflowUtils workflowUtils, PluginLicenseManager licenseManager,
                                               IssueUpdater issueUpdater, IssueManager issueManager, BuildUtilsInfo buildUtilsInfo,
                                               IssueIndexManager issueIndexManager, FieldValueService fieldValueService,
                                               IssueLinkManager issueLinkManager, UserManager userManager,
                                               PreferencesService preferencesService, ScriptManager scriptManager,
                                               IssueLinkTypeManager issueLinkTypeManager, SearchService searchService,
                                               LogManagerFactory logManagerFactory, GenericUserService genericUserService,
                                               ExecutionLogsService executionLogsService) {
        super(licenseManager, issueUpdater, issueManager, buildUtilsInfo, issueIndexManager, workflowUtils, executionLogsService, preferencesService, scriptManager, logManagerFactory);
        this.fieldValueService = fieldValueService;
        this.issueLinkManager = issueLinkManager;
        this.userManager = userManager;
        this.scriptManager = scriptManager;
        this.issueLinkTypeManager = issueLinkTypeManager;
        this.searchService = searchService;
        this.genericUserService = genericUserService;
    }

    @Override
    public void executeFunction(Map<String, Object> transientVars, Map<String, String> args, PropertySet ps, MyIssueChangeHolder holder) throws WorkflowException {
        String fieldKey = args.get("field");
        String rawLinkType = Utils.decodeTemplate(args.get("selectedLinkType"));
        // Appending is on for "yes" in any case, or for an exact "no" when the field is
        // issuelinks.
        boolean appendValues = "yes".equalsIgnoreCase(args.get("appendValues")) || ("no".equals(args.get("appendValues")) && "issuelinks".equals(fieldKey));
        boolean ignoreEmptyValue = "yes".equalsIgnoreCase(args.get("ignoreEmptyValue"));
        // Notifications default to on when the option is absent, and any value other than "yes"
        // (in any case) turns them off.
        boolean sendNotification = "yes".equalsIgnoreCase(args.get("sendNotification")) || args.get("sendNotification") == null;

        // A link type that is blank after decoding stops the function before any issue is read.
        if (StringUtils.isBlank(rawLinkType)) {
            throw new IllegalArgumentException("SetFieldValueOfLinkedIssuesFunction is not configured with a valid link type ID.");
        }

        Field field = workflowUtils.getFieldFromKey(fieldKey);
        if (field == null) {
            throw new IllegalArgumentException("Error while executing function : field [" + fieldKey + "] not found");
        }
        MutableIssue issue = getIssue(transientVars);

        String value = Utils.decodeTemplate(args.get("value"));
        boolean useGroovy = "expression".equals(args.get("valueType"));
        boolean useTemplate = "template".equals(args.get("valueType"));

        GroovyExpression groovyExpression = null;
        // One expression serves every related issue, and only transientVars, issue and
        // originalIssue are fixed here; processIssue adds the per-issue variables. For literal
        // values it stays null and is never used.
        if (useGroovy || useTemplate) {
            groovyExpression = new GroovyExpression(value,
                    new WorkflowContext(transientVars, args, ps).toString(), scriptManager);
            groovyExpression.addVariable("transientVars", transientVars);
            groovyExpression.addIssueVariable("issue", issue);
            groovyExpression.addIssueVariable("originalIssue", getOriginalIssue(transientVars));

        }

        // The run-as user is passed both to the related-issue search and to every write.
        ApplicationUser runAsUser = genericUserService.getRunAsUser(transientVars, args, ps, getCallerUser(transientVars,args), getIssue(transientVars));

        IssueRelationType issueRelationType = new IssueRelationType(rawLinkType, issueLinkTypeManager);
        // The link type string is wrapped in an IssueRelationType, and the related issues come as
        // a stream that the forEach below consumes once.
        Stream<Issue> linkedIssues = relatedIssuesStream(
                issueLinkManager, issueManager, issue, issueRelationType, true, true,
                transientVars, new WorkflowContext(transientVars, args, ps).toString(), getOriginalIssue(transientVars),
                scriptManager, searchService, 1000, runAsUser
        );

        // The lambda needs an effectively final reference, so the expression, which may be null,
        // is copied.
        GroovyExpression finalGroovyExpression = groovyExpression;
        // changes to the transitioning issue itself go into the transition's own holder
        linkedIssues.forEach(linkedIssue -> {
            // Each related issue gets its own log context, keyed by its issue key and popped after
            // processIssue returns.
            logManager.pushLocationContext(new ExecutionLocation.Iteration(linkedIssue.getKey()));
            processIssue(transientVars, args, ps, fieldKey, appendValues, ignoreEmptyValue, field, value, useGroovy, useTemplate, finalGroovyExpression, linkedIssue, sendNotification, runAsUser, linkedIssue.equals(issue) ? holder : null);
            logManager.popLocationContext();
        });
    }

    /**
     * Updates one related issue. holder is non-null only for the transitioning issue: its change
     * items then go into that holder and no update or history call is made here. Otherwise a fresh
     * change holder is used and the issue is saved directly.
     */
    private void processIssue(Map transientVars, Map args, PropertySet ps, String fieldKey, boolean appendValues, boolean ignoreEmptyValue, Field field, String value, boolean useGroovy, boolean useTemplate, GroovyExpression finalGroovyExpression, Issue linkedIssue, boolean sendNotification, ApplicationUser runAsUser, MyIssueChangeHolder holder) {
        Object currentValue = fieldValueService.getFieldValueFromIssue(linkedIssue, field, true);
        // The condition script sees the related issue as both linkedIssue and relatedIssue, along
        // with its currentValue, and a false result skips only this issue.
        if (!checkConditionalExecution(transientVars, args, ps, x -> x
                .addIssueVariable("linkedIssue", linkedIssue)
                .addIssueVariable("relatedIssue", linkedIssue)
                .addVariable("currentValue", currentValue)
                .evalAsBoolean())) return;
        FieldValueHolder newValue;
        // A set, non-empty value is kept when copyOnlyIfNotSet is "yes" unless appending; e.g. a
        // current value "High" with append off leaves this issue unchanged.
        if (currentValue == null ||
                (currentValue instanceof Collection && ((Collection) currentValue).isEmpty()) ||
                appendValues || args.get("copyOnlyIfNotSet") == null || !((String) args.get("copyOnlyIfNotSet")).equalsIgnoreCase("yes")) {

            MutableIssue modifiedIssue;
            // A plain Issue from the stream is reloaded by id to get a writable object.
            if (linkedIssue instanceof MutableIssue) {
                modifiedIssue = (MutableIssue) linkedIssue;
            } else {
                modifiedIssue = issueManager.getIssueObject(linkedIssue.getId());
            }
            // The passed MyIssueChangeHolder is used here as a DefaultIssueChangeHolder, so both
            // cases share one variable.
            DefaultIssueChangeHolder changeHolder = holder != null ? holder : new DefaultIssueChangeHolder();
            if (useGroovy || useTemplate) {
                // Both names point to the writable issue, and currentValue is this issue's own
                // value.
                finalGroovyExpression.addIssueVariable("linkedIssue", modifiedIssue);
                finalGroovyExpression.addIssueVariable("relatedIssue", modifiedIssue);
                finalGroovyExpression.addVariable("currentValue", currentValue);
                logManager.pushLocationContext(new ExecutionLocation.GroovyScript("Value"));
                Object res;
                if (useGroovy) {
                    res = finalGroovyExpression.eval();

                } else {
                    res = finalGroovyExpression.evalTemplate();
                }
                logManager.popLocationContext();
                newValue = fieldValueService.createFieldValueHolderFomGroovyResult(res, fieldKey);
                // The per-issue variables are reset so that the shared expression keeps no
                // reference to this issue once it has been evaluated.
                finalGroovyExpression.addIssueVariable("linkedIssue", null);
                finalGroovyExpression.addIssueVariable("relatedIssue", null);
                finalGroovyExpression.addVariable("currentValue", null);

            } else {
                newValue = new FieldValueHolder(value);
            }
            // Under ignoreEmptyValue an empty result skips this issue entirely, including its
            // update.
            if (ignoreEmptyValue && newValue.isEmpty()) return;

            // No local merge happens here and there is no remove option: when appending, the
            // current value goes to setFieldValue as its fourth argument, and null is passed
            // otherwise.
            fieldValueService.setFieldValue(modifiedIssue, field, newValue, appendValues ? currentValue : null, changeHolder, false, "yes".equalsIgnoreCase((String) args.get("createMissingValues")), runAsUser, sendNotification);
            // Only issues other than the transitioning one are saved here.
            if (holder == null) {
                updateIssue(modifiedIssue, changeHolder.getChangeItems(), runAsUser, sendNotification, true);
                // History is recorded only when the write produced change items, and it is keyed
                // to the original linkedIssue reference.
                if (!changeHolder.getChangeItems().isEmpty()) {
                    recordChangesForIssue(runAsUser, linkedIssue, changeHolder.getChangeItems());
                }
            }
        }
    }

}
