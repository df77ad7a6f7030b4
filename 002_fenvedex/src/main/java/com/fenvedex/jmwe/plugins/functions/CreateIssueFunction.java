/*
 * Creates one or more issues from the transitioning issue as a workflow post-function, and can
 * optionally link them, copy its subtasks and comment on it. executeFunction reads every option
 * from args once. It then loops over an optional Groovy-supplied iterable, and for each element it
 * resolves the target project, issue type and field values. It validates and creates the issue as
 * the run-as user, then applies deferred fields, parent links, the post-creation script and the
 * comment. Every Groovy script gets the same transientVars, issue and originalIssue bindings, plus
 * the current element as it, and each created issue is published in transientVars as newIssue and
 * appended to newIssues. The logged-in user and the index manager hold are switched around
 * creation and restored in finally blocks.
 */
package com.fenvedex.jmwe.plugins.functions;

import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.config.IssueTypeManager;
import com.atlassian.jira.config.SubTaskManager;
import com.atlassian.jira.event.type.EventDispatchOption;
import com.atlassian.jira.exception.CreateException;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueInputParameters;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.UpdateIssueRequest;
import com.atlassian.jira.issue.comments.CommentManager;
import com.atlassian.jira.issue.context.IssueContext;
import com.atlassian.jira.issue.context.IssueContextImpl;
import com.atlassian.jira.issue.fields.ConfigurableField;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.issue.fields.config.manager.FieldConfigSchemeManager;
import com.atlassian.jira.issue.fields.screen.FieldScreen;
import com.atlassian.jira.issue.fields.screen.FieldScreenLayoutItem;
import com.atlassian.jira.issue.fields.screen.FieldScreenTab;
import com.atlassian.jira.issue.fields.screen.issuetype.IssueTypeScreenSchemeManager;
import com.atlassian.jira.issue.index.IndexException;
import com.atlassian.jira.issue.index.IssueIndexManager;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.issue.link.IssueLinkType;
import com.atlassian.jira.issue.link.IssueLinkTypeManager;
import com.atlassian.jira.issue.operation.IssueOperations;
import com.atlassian.jira.issue.util.DefaultIssueChangeHolder;
import com.atlassian.jira.issue.util.IssueUpdater;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.BuildUtilsInfo;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.googlecode.jsu.util.ErrorCollectionUtils;
import com.googlecode.jsu.util.FieldCollectionsUtils;
import com.googlecode.jsu.util.WorkflowUtils;
import com.fenvedex.groovy.GroovyExpression;
import com.fenvedex.groovy.LinkUtil;
import com.fenvedex.groovy.ScriptManager;
import com.fenvedex.jmwe.PreferencesService;
import com.fenvedex.jmwe.actions.JMWEExecutionStack;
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
import com.opensymphony.workflow.loader.WorkflowDescriptor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds on AbstractPreserveChangesPostFunction, which supplies the members used here without
 * being declared in this class: issueManager, logManager, getIssue, getOriginalIssue,
 * getCallerUser, checkConditionalExecution, shouldUpdateIssueAndGenerateHistory and updateIssue.
 */
public class CreateIssueFunction extends AbstractPreserveChangesPostFunction {

    private Logger log = LoggerFactory.getLogger(CreateIssueFunction.class);

    /**
     * Injected services kept only for executeFunction; none of them change after construction.
     */
    private final CommentManager commentManager;
    private final IssueLinkManager issueLinkManager;
    private final IssueLinkTypeManager issueLinkTypeManager;
    private final UserManager userManager;
    private final IssueTypeManager issueTypeManager;
    private final IssueService issueService;
    private final ProjectManager projectManager;
    private final SubTaskManager subTaskManager;
    private final FieldManager fieldManager;
    private final FieldValueService fieldValueService;
    private final FieldCollectionsUtils fieldCollectionsUtils;
    private final ScriptManager scriptManager;
    private final JiraAuthenticationContext authenticationContext;
    private final IssueTypeScreenSchemeManager issueTypeScreenSchemeManager;
    private final FieldConfigSchemeManager fieldConfigSchemeManager;
    private final IssueIndexManager indexManager;
    private final GenericUserService genericUserService;

    /**
     * Receives every collaborator by injection. The first group goes to the superclass and the
     * rest into final fields, with indexManager and scriptManager handed to both.
     */
    public CreateIssueFunction(WorkflowUtils workflowUtils, PluginLicenseManager licenseManager, IssueUpdater issueUpdater,
                               IssueManager issueManager, BuildUtilsInfo buildUtilsInfo, IssueIndexManager indexManager,
                               CommentManager commentManager, IssueLinkManager issueLinkManager, IssueLinkTypeManager issueLinkTypeManager,
                               UserManager userManager, IssueTypeManager issueTypeManager, IssueService issueService, ProjectManager projectManager,
                               SubTaskManager subTaskManager, FieldManager fieldManager, FieldValueService fieldValueService, FieldCollectionsUtils fieldCollectionsUtils,
                               PreferencesService preferencesService, ScriptManager scriptManager, JiraAuthenticationContext authenticationContext,
                               LogManagerFactory logManagerFactory, IssueTypeScreenSchemeManager issueTypeScreenSchemeManager,
                               FieldConfigSchemeManager fieldConfigSchemeManager, GenericUserService genericUserService, ExecutionLogsService executionLogsService) {
        super(licenseManager, issueUpdater, issueManager, buildUtilsInfo, indexManager, workflowUtils, executionLogsService, preferencesService,
                scriptManager, logManagerFactory);

        this.commentManager = commentManager;
        this.issueLinkManager = issueLinkManager;
        this.issueLinkTypeManager = issueLinkTypeManager;
        this.userManager = userManager;
        this.issueTypeManager = issueTypeManager;
        this.issueService = issueService;
        this.projectManager = projectManager;
        this.subTaskManager = subTaskManager;
        this.fieldManager = fieldManager;
        this.fieldValueService = fieldValueService;
        this.fieldCollectionsUtils = fieldCollectionsUtils;
        this.scriptManager = scriptManager;
        this.authenticationContext = authenticationContext;
        this.issueTypeScreenSchemeManager = issueTypeScreenSchemeManager;
        this.fieldConfigSchemeManager = fieldConfigSchemeManager;
        this.indexManager = indexManager;
        this.genericUserService = genericUserService;
    }

    /**
     * Performs all the work in one call per transition. Only the loop guard throws
     * WorkflowException. Configuration, lookup and validation problems surface as
     * IllegalArgumentException, and a false conditional check returns without creating anything.
     */
    @Override
    public void executeFunction(final Map<String, Object> transientVars, final Map<String, String> args, PropertySet ps, MyIssueChangeHolder holder)
            throws WorkflowException {

        // Guards against recursive re-entry: JMWEExecutionStack is asked whether this
        // post-function has run too often for this workflow descriptor and action id, with 10 as
        // the limit. If it has, the transition fails here instead of recursing further.
        if (JMWEExecutionStack.isPostFunctionRunningTooOften(args, (WorkflowDescriptor) transientVars.get("descriptor"), (Integer) transientVars.get("actionId"),
                null, 10)) {
            throw new WorkflowException("Infinite loop detected. Execution halted safely to prevent stackoverflow.");
        }

        // Options are read once per execution. Values holding script or template text pass through
        // Utils.decodeTemplate, while plain keys and ids are used as stored. projectKey may also
        // be the marker $calculated$ or $sameAsCurrentIssue$, and issuetype may be $calculated$.
        String projectKey = args.get("projectKey");
        String calculatedProjectKey = Utils.decodeTemplate(args.get("calculatedProjectKey"));
        String calculatedIssueType = Utils.decodeTemplate(args.get("calculatedIssueType"));
        String issueTypeId = args.get("issuetype");
        String parentIssueKeyType = args.get("parentIssueType");
        String calculatedParentIssueKeyOrScript = Utils.decodeTemplate(args.get("calculatedParentIssue"));
        String runAsUser = args.get("runAsUser");

        // Boolean options are true only for the exact string "yes"; null, "Yes" or anything else
        // reads as false. Only restrictToInternal below compares ignoring case.
        boolean createMissingValues = "yes".equals(args.get("createMissingValues"));

        boolean bRunPostCreationScript = "yes".equals(args.get("runPostCreationScript"));

        // Without a fieldsToCopy option the mode is "none", which falls to the default branch of
        // the switch below, so only the explicitly configured fields are set.
        String fieldsToCopy = args.get("fieldsToCopy");
        if (fieldsToCopy == null) fieldsToCopy = "none";

        MutableIssue issue = getIssue(transientVars);

        // fieldsToSet is JSON mapping a field id to a FieldAction made of an action and a value.
        // It is parsed once here with Jackson and serves as the starting point for every created
        // issue.
        String fieldsToSetJSON = Utils.decodeTemplate(args.get("fieldsToSet"));

        WorkflowCreateIssueFunction.FieldsToSet originalFieldsToSet = null;
        try {
            originalFieldsToSet = new ObjectMapper().readValue(fieldsToSetJSON, WorkflowCreateIssueFunction.FieldsToSet.class);
        } catch (IOException e) {
            // A malformed JSON string aborts the whole function before any issue is created, with
            // the offending text in the message.
            throw new IllegalArgumentException("Invalid fields to set option: " + fieldsToSetJSON, e);
        }

        boolean bCommentIssue = "yes".equals(args.get("commentIssue"));
        String commentType = args.get("commentType");
        String commentStringOrScript = Utils.decodeTemplate(args.get("comment"));
        boolean bSendCommentNotification = "yes".equals(args.get("sendNotification"));
        // A blank group or role option means no visibility restriction, so it becomes null before
        // reaching CommentManager.create.
        String restrictToGroup = args.get("restrictToGroup");
        if (StringUtils.isBlank(restrictToGroup)) {
            restrictToGroup = null;
        }
        String restrictToRoleIDStr = args.get("restrictToProjectRole");
        Long restrictToRoleID = null;
        if (StringUtils.isNotBlank(restrictToRoleIDStr)) {
            // A non-numeric role id throws NumberFormatException here, before the conditional
            // execution check has run.
            restrictToRoleID = Long.parseLong(restrictToRoleIDStr);
        }
        boolean restrictToInternal = "yes".equalsIgnoreCase(args.get("restrictToInternal"));
        // Comment properties are built only for projects whose project type key is service_desk;
        // elsewhere they stay null. There the sd.public.comment property carries internal:true
        // when restrictToInternal is "yes" and internal:false otherwise. A JSONException is
        // logged, and the comment is then posted with an empty property map.
        Map<String, JSONObject> commentProperties = null;
        if (issue.getProjectObject() != null && issue.getProjectObject().getProjectTypeKey() != null &&
                issue.getProjectObject().getProjectTypeKey().getKey().equals("service_desk")) {
            commentProperties = new HashMap<>();
            try {
                commentProperties.put("sd.public.comment", new JSONObject(
                        restrictToInternal ? "{internal:true}" : "{internal:false}"));
            } catch (JSONException e) {
                log.error("Error creating Internal comment", e);
            }
        }

        // selectedLinkType is stored as direction:id. For example, "inward:10000" gives
        // isInwardLink true and linkTypeId 10000, while "outward:abc" cannot parse its id and
        // aborts with an IllegalArgumentException. A blank value means no link is requested.
        String rawLinkType = args.get("selectedLinkType");
        Long linkTypeId = null;
        boolean isInwardLink = false;
        if (!StringUtils.isBlank(rawLinkType)) {
            isInwardLink = rawLinkType.split(":")[0].equalsIgnoreCase("inward");
            try {
                linkTypeId = new Long(Long.parseLong(rawLinkType.split(":")[1]));
            } catch (NumberFormatException e) {
                StringBuffer sb = new StringBuffer();
                throw new IllegalArgumentException(sb.append("Create Issue post-function not configured with a valid link type ID: ")
                        .append(rawLinkType).append(" can not be parsed.").toString());
            }
        }

        // The condition is checked only after the options above are parsed, so a malformed option
        // still fails the transition even when the condition would have skipped it.
        if (!checkConditionalExecution(transientVars, args, ps)) {
            return;
        }

        // With createMultiple off, this single null element makes the loop below run exactly once,
        // and scripts see it as null.
        Iterable iterator = Collections.singletonList(null);

        // With createMultiple on, the iteration script must return an Iterable, and each element
        // yields one created issue and is bound as it in every later script of that pass. For
        // example, a script returning ["A", "B"] creates two issues, the first seeing it == "A". A
        // non-Iterable result fails with ClassCastException.
        if ("yes".equals(args.get("createMultiple"))) {
            logManager.pushLocationContext(new ExecutionLocation.GroovyScript("Iterator"));
            GroovyExpression expression =
                    new GroovyExpression(Utils.decodeTemplate(args.get("iterationScript")), new WorkflowContext(transientVars, args, ps).toString(), scriptManager);

            expression.addVariable("transientVars", transientVars);
            expression.addIssueVariable("issue", issue);
            expression.addIssueVariable("originalIssue", getOriginalIssue(transientVars));

            iterator = (Iterable) expression.eval();

            logManager.popLocationContext();
        }

        // Each pass resolves its own project, issue type, field values and run-as user, so scripts
        // can vary all of them per element.
        for (Object val : iterator) {
            Long projectId;
            // A calculated project script may return a String or a Long. A numeric String such as
            // "10200" is taken as the project id, and any other String such as "ABC" is looked up
            // by current project key and must exist. A non-String result is cast to Long, and a
            // failed cast is reported as an invalid project key script.
            if (projectKey.equals("$calculated$")) {
                logManager.pushLocationContext(new ExecutionLocation.GroovyScript("Destination project key"));
                GroovyExpression expression =
                        new GroovyExpression(calculatedProjectKey, new WorkflowContext(transientVars, args, ps).toString(), scriptManager);

                expression.addVariable("transientVars", transientVars);
                expression.addVariable("it", val);
                expression.addIssueVariable("issue", issue);
                expression.addIssueVariable("originalIssue", getOriginalIssue(transientVars));

                Object res = expression.eval();
                logManager.popLocationContext();

                if (res instanceof String) {

                    try {
                        projectId = Long.parseLong((String) res);
                    } catch (NumberFormatException e) {
                        Project p = projectManager.getProjectByCurrentKey((String) res);
                        if (p == null)
                            throw new IllegalArgumentException("Invalid project key: " + res);
                        else
                            projectId = p.getId();
                    }

                } else {
                    try {
                        projectId = (Long) res;
                    } catch (Exception e) {
                        throw new IllegalArgumentException("Invalid project key script", e);
                    }
                }
            } else if (projectKey.equals("$sameAsCurrentIssue$")) {
                projectId = issue.getProjectObject().getId();
            } else {
                Project p = projectManager.getProjectByCurrentKey(projectKey);
                if (p == null)
                    throw new IllegalArgumentException("Invalid project key: " + projectKey);
                else
                    projectId = p.getId();
            }

            String issueTypeIdValue;
            // A calculated issue type script may return an id, as a String or a Number, or an
            // issue type name. A non-numeric String is matched by exact, case-sensitive name
            // against all issue types, and the first match wins. If none matches, the String
            // itself is kept and goes to the lookup below; any other result type is rejected.
            if ("$calculated$".equals(issueTypeId)) {
                logManager.pushLocationContext(new ExecutionLocation.GroovyScript("Issue type"));
                GroovyExpression expression =
                        new GroovyExpression(calculatedIssueType, new WorkflowContext(transientVars, args, ps).toString(), scriptManager);

                expression.addVariable("transientVars", transientVars);
                expression.addVariable("it", val);
                expression.addIssueVariable("issue", issue);
                expression.addIssueVariable("originalIssue", getOriginalIssue(transientVars));

                Object res = expression.eval();
                logManager.popLocationContext();

                if (res instanceof String) {
                    issueTypeIdValue = (String) res;
                    try {
                        // The parse only tests whether the String is numeric; the parsed value is
                        // discarded and the String itself is used as the id.
                        Long.parseLong((String) res);
                    } catch (NumberFormatException e) {
                        // Maybe the user provided the name of the issue type as returned by the script
                        for (IssueType issueType : issueTypeManager.getIssueTypes()) {
                            if (issueType.getName().equals(res)) {
                                issueTypeIdValue = issueType.getId();
                                break;
                            }
                        }
                    }
                } else if (res instanceof Number) {
                    issueTypeIdValue = res.toString();
                } else {
                    throw new IllegalArgumentException("Create Issue post-function: invalid value for calculated issue type script:" + res);
                }
            } else {
                issueTypeIdValue = issueTypeId;
            }

            // Every path, whether a literal id, a calculated id or a matched name, is checked
            // here, so an unknown issue type fails before anything is created.
            IssueType issueType = issueTypeManager.getIssueType(issueTypeIdValue);
            if (issueType == null) {
                throw new IllegalArgumentException("Create Issue post-function: could not find issue type " + issueTypeIdValue);
            }

            IssueInputParameters issueInputParameters = issueService.newIssueInputParameters();

            // Skipping the screen check lets fields be set even when they are not on the target
            // create screen. Applying defaults fills any field not provided below with its
            // configured default.
            issueInputParameters.setSkipScreenCheck(true);
            issueInputParameters.setApplyDefaultValuesWhenParameterNotProvided(true);

            issueInputParameters.setProjectId(projectId).setIssueTypeId(issueTypeIdValue);

            // Describes the target project and issue type, and is passed to every
            // addValueToIssueInputParameters call for the field map in this pass; the all-fields
            // and subtask copies build their own equivalent contexts.
            IssueContextImpl issueContext = new IssueContextImpl(projectId, issueTypeIdValue);

            // The run-as user is resolved per pass from the options, the caller and the current
            // issue. It becomes the logged-in user during creation and is the user passed to
            // validation, creation, the later update and the subtask links.
            ApplicationUser runAs = genericUserService.getRunAsUser(transientVars, args, ps, getCallerUser(transientVars, args), getIssue(transientVars));

            // Linking happens through the issuelinks create parameters rather than after creation.
            // An inward selection passes the type's outward description and an outward selection
            // its inward description, together with the current issue key. System link types are
            // skipped and leave the new issue unlinked.
            if (linkTypeId != null) {
                IssueLinkType issueLinkType = LinkUtil.getIssueLinkType(issueLinkTypeManager, linkTypeId);
                if (!issueLinkType.isSystemLinkType()) {
                    issueInputParameters.addCustomFieldValue("issuelinks-linktype",
                            new String[]{isInwardLink ? issueLinkType.getOutward() : issueLinkType.getInward()});
                    issueInputParameters.addCustomFieldValue("issuelinks-issues", new String[]{issue.getKey()});
                    issueInputParameters.addCustomFieldValue("issuelinks", new String[]{"issuelinks"});
                }
            }

            WorkflowCreateIssueFunction.FieldsToSet fieldsToSet;

            // fieldsToCopy widens the configured field map: all-fields adds a copy action for
            // every copyable field except the listed system fields, and screen-fields adds one
            // only for copyable fields on the target create screen. Entries already configured win
            // over an added copy, and the additions go into originalFieldsToSet.clone() because
            // originalFieldsToSet is the starting point again in each later pass.
            switch (fieldsToCopy) {
                case "all-fields":
                    fieldsToSet = (WorkflowCreateIssueFunction.FieldsToSet) originalFieldsToSet.clone();
                    IssueContextImpl copyContext = new IssueContextImpl(projectId, issueTypeIdValue);
                    for (Field copyToField : fieldCollectionsUtils.getCopyToFields()) {
                        if (!copyToField.getId().equals("comment")
                                && !copyToField.getId().equals("attachment")
                                && !copyToField.getId().equals("issuelinks")
                                && !copyToField.getId().equals("project")
                                && !copyToField.getId().equals("issuetype")
                                && !copyToField.getId().equals("status")
                                && !copyToField.getId().equals("resolution")
                                && !copyToField.getId().equals("watches")
                                && !copyToField.getId().equals("votes")
                                && !copyToField.getId().equals("timeestimate")
                                && !fieldsToSet.containsKey(copyToField.getId())) {
                            // Custom fields with no configuration scheme covering the target
                            // project and issue type are left out instead of being copied.
                            if (copyToField instanceof CustomField && !fieldConfigSchemeManager.isRelevantForIssueContext(copyContext, (ConfigurableField) copyToField)) {
                                continue;
                            }
                            fieldsToSet.put(copyToField.getId(), new WorkflowCreateIssueFunction.FieldAction("copy", null));
                        }
                    }
                    break;
                case "screen-fields":
                    fieldsToSet = (WorkflowCreateIssueFunction.FieldsToSet) originalFieldsToSet.clone();
                    // Only comment, attachment, issuelinks, project and issuetype are excluded
                    // here, unlike the longer all-fields list; the screen decides which of the
                    // remaining copyable fields are added.
                    Set<String> copyToFieldIds =
                            fieldCollectionsUtils.getCopyToFields().stream().map(Field::getId).collect(Collectors.toSet());
                    copyToFieldIds.remove("comment");
                    copyToFieldIds.remove("attachment");
                    copyToFieldIds.remove("issuelinks");
                    copyToFieldIds.remove("project");
                    copyToFieldIds.remove("issuetype");
                    // Takes the create-operation screen from the target project's issue type
                    // screen scheme for the resolved issue type, so copying follows the target's
                    // layout rather than the source issue's.
                    FieldScreen fieldScreen =
                            issueTypeScreenSchemeManager.getIssueTypeScreenScheme(projectManager.getProjectObj(projectId)).getEffectiveFieldScreenScheme(issueType).getFieldScreen(IssueOperations.CREATE_ISSUE_OPERATION);
                    for (FieldScreenTab screenTab : fieldScreen.getTabs()) {
                        for (FieldScreenLayoutItem fieldScreenLayoutItem : screenTab.getFieldScreenLayoutItems()) {
                            String fieldId = fieldScreenLayoutItem.getFieldId();
                            if (copyToFieldIds.contains(fieldId) && !fieldsToSet.containsKey(fieldId)) {
                                fieldsToSet.put(fieldId, new WorkflowCreateIssueFunction.FieldAction("copy", null));
                            }
                        }
                    }
                    break;
                default:
                    // Any other mode, including the default "none", uses the configured map as is.
                    fieldsToSet = originalFieldsToSet;
            }

            Issue parentIssue = null;

            // Saves the caller's logged-in user so the finally block below can restore it after
            // the run-as switch. The same user is exposed to field scripts as currentUser.
            ApplicationUser oldUser = authenticationContext.getLoggedInUser();

            IssueService.IssueResult issueResult;

            // Collects the fields that must not go through IssueInputParameters; they are applied
            // to the created issue once it exists.
            WorkflowCreateIssueFunction.FieldsToSet fieldsToSetAfterCreation = new WorkflowCreateIssueFunction.FieldsToSet();

            // Captures the hold state before the try, so the index manager is released and re-held
            // only when it was held on entry, which keeps the hold balanced for the rest of the
            // transition.
            final boolean isIssueIndexingHeld = indexManager.isHeld();

            try {

                authenticationContext.setLoggedInUser(runAs);

                for (Map.Entry<String, WorkflowCreateIssueFunction.FieldAction> fieldActionEntry : fieldsToSet.entrySet()) {
                    // Fields listed by getNonIssueInputParamFields, plus resolution, move to
                    // fieldsToSetAfterCreation with their action unchanged.
                    if (fieldCollectionsUtils.getNonIssueInputParamFields().contains(fieldActionEntry.getKey()) || fieldActionEntry.getKey().equals("resolution")) {
                        // The following fields are set via setVariableValue directly, not via parameters
                        fieldsToSetAfterCreation.put(fieldActionEntry.getKey(), fieldActionEntry.getValue());
                        continue;
                    }

                    // There are three kinds of action. copy reads the value from the transitioning
                    // issue and is skipped when empty, and set uses the stored literal. Any other
                    // action is Groovy, evaluated as a template for "template" and as an
                    // expression otherwise, and each result is converted by FieldValueService into
                    // input parameters for the target context.
                    if (fieldActionEntry.getValue().getAction().equals("copy")) {
                        FieldValueHolder fvh = fieldValueService.createFieldValueHolder(issue, fieldActionEntry.getKey(), true);
                        if (!fvh.isEmpty()) {
                            fieldValueService.addValueToIssueInputParameters(issueInputParameters, fieldActionEntry.getKey(), fvh, issueContext, createMissingValues);
                        }
                    } else if (fieldActionEntry.getValue().getAction().equals("set")) {
                        FieldValueHolder fvh = new FieldValueHolder(fieldActionEntry.getValue().getValue());
                        fieldValueService.addValueToIssueInputParameters(issueInputParameters, fieldActionEntry.getKey(), fvh, issueContext, createMissingValues);
                    } else {
                        logManager.pushLocationContext(new ExecutionLocation.GroovyScript("Field value for: " + fieldActionEntry.getKey()));
                        GroovyExpression expression =
                                new GroovyExpression(fieldActionEntry.getValue().getValue(),
                                        new WorkflowContext(transientVars, args, ps).toString(), scriptManager);

                        expression.addVariable("transientVars", transientVars);
                        // currentUser is the user logged in before the run-as switch, not runAs.
                        expression.addVariable("currentUser", oldUser);
                        expression.addVariable("it", val);
                        expression.addIssueVariable("issue", issue);
                        expression.addIssueVariable("originalIssue", getOriginalIssue(transientVars));

                        Object res;

                        if (fieldActionEntry.getValue().getAction().equals("template")) {
                            res = expression.evalTemplate();
                        } else {
                            res = expression.eval();
                        }
                        logManager.popLocationContext();

                        FieldValueHolder fvh = fieldValueService.createFieldValueHolderFomGroovyResult(res, fieldActionEntry.getKey());
                        fieldValueService.addValueToIssueInputParameters(issueInputParameters, fieldActionEntry.getKey(), fvh, issueContext, createMissingValues);
                    }
                }

                IssueService.CreateValidationResult createValidationResult;
                // A subtask needs a parent, chosen by parentIssueType: currentIssue uses the
                // transitioning issue, and calculated runs the script, which must return an issue
                // key String. Any other value treats calculatedParentIssue as a literal key. The
                // blank checks reject a missing mode, or a missing key or script for the two
                // non-current modes.
                if (issueType.isSubTask()) {
                    if (StringUtils.isBlank(parentIssueKeyType) || (!parentIssueKeyType.equals("currentIssue") && StringUtils.isBlank(calculatedParentIssueKeyOrScript))) {
                        throw new IllegalArgumentException("Create Issue post-function: issue to create is a subtask and no parent issue key was provided");
                    }
                    if (parentIssueKeyType.equals("currentIssue")) {
                        parentIssue = issue;
                    } else if (parentIssueKeyType.equals("calculated")) {
                        logManager.pushLocationContext(new ExecutionLocation.GroovyScript("Parent issue"));
                        GroovyExpression expression =
                                new GroovyExpression(calculatedParentIssueKeyOrScript, new WorkflowContext(transientVars, args, ps).toString(),
                                        scriptManager);

                        expression.addVariable("transientVars", transientVars);
                        expression.addVariable("it", val);
                        expression.addIssueVariable("issue", issue);
                        expression.addIssueVariable("originalIssue", getOriginalIssue(transientVars));

                        Object parentIssueKey = expression.eval();
                        logManager.popLocationContext();

                        // For example, a script returning an Issue object instead of its key is
                        // rejected here.
                        if (parentIssueKey == null || !(parentIssueKey instanceof String)) {
                            throw new IllegalArgumentException("Create Issue post-function: calculated parent issue should be a String");
                        }

                        parentIssue = issueManager.getIssueByCurrentKey((String) parentIssueKey);
                        if (parentIssue == null) {
                            throw new IllegalArgumentException("Create Issue post-function: calculated parent issue does not exist: " + parentIssueKey);
                        }
                    } else {
                        parentIssue = issueManager.getIssueByCurrentKey(calculatedParentIssueKeyOrScript);
                        if (parentIssue == null) {
                            throw new IllegalArgumentException("Create Issue post-function: specified parent issue does not exist: " + calculatedParentIssueKeyOrScript);
                        }
                    }

                    // The parent must not itself be a subtask, because Jira does not nest
                    // subtasks.
                    if (parentIssue.getIssueTypeObject().isSubTask()) {
                        throw new IllegalArgumentException("Create Issue post-function: cannot create a subtask with a subtask as parent");
                    }

                    // Subtask creation is validated against the parent's id, while other issue
                    // types use plain create validation. Either way validation runs as runAs, and
                    // any error aborts with the collected messages joined by ErrorCollectionUtils.
                    createValidationResult = issueService.validateSubTaskCreate(runAs, parentIssue.getId(), issueInputParameters);
                } else {
                    createValidationResult = issueService.validateCreate(runAs, issueInputParameters);
                }

                if (!createValidationResult.isValid()) {
                    ErrorCollection errorCollection = createValidationResult.getErrorCollection();
                    String errMsg = ErrorCollectionUtils.buildErrorMessage(errorCollection, "Issue could not be created because of validation errors");
                    throw new IllegalArgumentException(errMsg);
                }
                // The issue to create never starts out resolved
                if (createValidationResult.getIssue().getResolutionId() != null) {
                    createValidationResult.getIssue().setResolutionId(null);
                }

                // Release the index manager hold so that the created issue is reindexed right away
                if (isIssueIndexingHeld) {
                    try {
                        // A failed release is only logged; creation then goes ahead with the index
                        // still held.
                        indexManager.release();
                    } catch (IndexException e) {
                        log.error("An exception was thrown while releasing the Jira index manager. This will cause the newly created issue to wait for reindexing until"
                                + " all the function-function within the transition is completed :" + e.getMessage());
                    }
                }

                // Creation runs while runAs is logged in and, when the index was held on entry,
                // while that hold is released.
                issueResult = issueService.create(runAs, createValidationResult);


                if (issueResult.isValid()) {

                    MutableIssue newIssue = issueResult.getIssue();

                    // copySubtasks is rejected when the new issue is itself a subtask. Otherwise
                    // each subtask of the transitioning issue is recreated under the new issue in
                    // the target project with its own issue type, and every non-empty copyable
                    // field relevant to that context is copied. The configured field actions are
                    // not applied to these subtasks.
                    if (newIssue.getIssueType().isSubTask() && "yes".equals(args.get("copySubtasks"))) {
                        throw new IllegalArgumentException("Create Issue post-function: cannot copy subtasks as the created issue is a subtask");
                    }
                    if (!newIssue.getIssueType().isSubTask() && "yes".equals(args.get("copySubtasks"))) {
                        Collection<Issue> subtasks = issue.getSubTaskObjects();
                        for (Issue is : subtasks) {
                            MutableIssue subtaskIssue = null;
                            IssueInputParameters issueInputParams = issueService.newIssueInputParameters();

                            issueInputParams.setSkipScreenCheck(true);
                            issueInputParams.setApplyDefaultValuesWhenParameterNotProvided(true);
                            issueInputParams.setProjectId(projectId);
                            issueInputParams.setIssueTypeId(is.getIssueTypeId());
                            IssueContextImpl subtaskContext = new IssueContextImpl(projectId, is.getIssueTypeId());
                            for (Field copyToField : fieldCollectionsUtils.getCopyToFields()) {

                                // Fields from getNonIssueInputParamFields are excluded here as
                                // well, since these subtasks are filled only through input
                                // parameters and have no after-creation step.
                                if (!fieldCollectionsUtils.getNonIssueInputParamFields().contains(copyToField.getId())
                                        && !copyToField.getId().equals("comment")
                                        && !copyToField.getId().equals("attachment")
                                        && !copyToField.getId().equals("issuelinks")
                                        && !copyToField.getId().equals("project")
                                        && !copyToField.getId().equals("issuetype")
                                        && !copyToField.getId().equals("status")
                                        && !copyToField.getId().equals("watches")) {
                                    // Any ConfigurableField, not only custom fields, is checked
                                    // for relevance in the subtask's target context.
                                    if (copyToField instanceof ConfigurableField && !fieldConfigSchemeManager.isRelevantForIssueContext(subtaskContext, (ConfigurableField) copyToField)) {
                                        continue;
                                    }

                                    FieldValueHolder fvh = fieldValueService.createFieldValueHolder(is, copyToField.getId(), true);
                                    if (!fvh.isEmpty()) {
                                        fieldValueService.addValueToIssueInputParameters(issueInputParams, copyToField.getId(), fvh, subtaskContext, createMissingValues);
                                    }
                                }
                            }

                            // Validated with the newly created issue as parent and created as
                            // runAs.
                            IssueService.CreateValidationResult subtaskCreateValidationResult = issueService.validateSubTaskCreate(runAs, newIssue.getId(), issueInputParams);
                            IssueService.IssueResult subtaskIssueResult = issueService.create(runAs, subtaskCreateValidationResult);

                            if (subtaskIssueResult.isValid()) {
                                subtaskIssue = subtaskIssueResult.getIssue();

                                try {
                                    // Each copied subtask is linked to the new parent explicitly.
                                    // A failure here aborts the function, unlike the parent link
                                    // of a calculated subtask further below.
                                    subTaskManager.createSubTaskIssueLink(newIssue, subtaskIssue, runAs);
                                } catch (CreateException e) {
                                    throw new IllegalArgumentException("Create Issue post-function: Could not create subtask issue link between " + newIssue.getKey() + " and " + subtaskIssue.getKey());
                                }

                            } else {
                                ErrorCollection errorCollection = subtaskIssueResult.getErrorCollection();
                                String errMsg = ErrorCollectionUtils.buildErrorMessage(errorCollection, "Subtask issue could not be created because of validation errors");
                                throw new IllegalArgumentException(errMsg);
                            }
                        }
                    }
                }
            } finally {
                // Runs whether validation or creation succeeded or threw, so the caller's user is
                // restored and the index hold re-acquired on every exit path.
                authenticationContext.setLoggedInUser(oldUser);
                // Re-acquire the index manager hold released above
                if (isIssueIndexingHeld) {
                    indexManager.hold();
                }
            }

            // Reaching this point means issueResult was assigned in the try. An invalid result is
            // reported here, after the user and the index hold have been restored.
            if (!issueResult.isValid()) {
                ErrorCollection errorCollection = issueResult.getErrorCollection();
                String errMsg = ErrorCollectionUtils.buildErrorMessage(errorCollection, "Issue could not be created because of validation errors");
                throw new IllegalArgumentException(errMsg);
            }

            // Fields set on the created issue after creation

            DefaultIssueChangeHolder changeHolder = new DefaultIssueChangeHolder();


            // Deferred fields are written straight onto the created issue through setFieldValue,
            // with changes collected in changeHolder. The three action kinds behave as before
            // creation, copy again reading from the transitioning issue and skipping empty values,
            // and issuelinks gets true as its extra flag while other fields get null.
            for (Map.Entry<String, WorkflowCreateIssueFunction.FieldAction> fieldActionEntry : fieldsToSetAfterCreation.entrySet()) {
                Field f = fieldManager.getField(fieldActionEntry.getKey());
                if (fieldActionEntry.getValue().getAction().equals("copy")) {
                    FieldValueHolder fvh = fieldValueService.createFieldValueHolder(issue, fieldActionEntry.getKey(), true);
                    if (!fvh.isEmpty()) {
                        fieldValueService.setFieldValue(issueResult.getIssue(), f, fvh, fieldActionEntry.getKey().equals("issuelinks") ? true : null,
                                changeHolder, false, createMissingValues, runAs, false);
                    }
                } else if (fieldActionEntry.getValue().getAction().equals("set")) {
                    FieldValueHolder fvh = new FieldValueHolder(fieldActionEntry.getValue().getValue());
                    fieldValueService.setFieldValue(issueResult.getIssue(), f, fvh, fieldActionEntry.getKey().equals("issuelinks") ? true : null,
                            changeHolder, false, createMissingValues, runAs, true);
                } else {
                    logManager.pushLocationContext(new ExecutionLocation.GroovyScript("Field value for:" + fieldActionEntry.getKey()));
                    GroovyExpression expression =
                            new GroovyExpression(
                                    fieldActionEntry.getValue().getValue(), new WorkflowContext(transientVars, args, ps).toString(), scriptManager);

                    expression.addVariable("transientVars", transientVars);
                    expression.addVariable("it", val);
                    expression.addIssueVariable("issue", issue);
                    expression.addIssueVariable("originalIssue", getOriginalIssue(transientVars));

                    Object res;

                    if (fieldActionEntry.getValue().getAction().equals("template")) {
                        res = expression.evalTemplate();
                    } else {
                        res = expression.eval();
                    }
                    logManager.popLocationContext();

                    FieldValueHolder fvh = fieldValueService.createFieldValueHolderFomGroovyResult(res, fieldActionEntry.getKey());
                    fieldValueService.setFieldValue(issueResult.getIssue(), f, fvh, fieldActionEntry.getKey().equals("issuelinks") ? true :
                                    null, changeHolder, false, createMissingValues, runAs, true);
                }
            }

            // The created issue is saved again, as runAs, only when at least one field was
            // deferred.
            boolean update = !fieldsToSetAfterCreation.isEmpty();

            // No event dispatched and no mail sent
            if (update) {
                issueManager.updateIssue(runAs, issueResult.getIssue(), UpdateIssueRequest.builder().eventDispatchOption(EventDispatchOption.DO_NOT_DISPATCH).sendMail(false).build());
            }

            if (issueType.isSubTask()) { // we have to establish a link with its parent
                try {
                    // parentIssue was resolved inside the try above and is non-null whenever the
                    // issue type is a subtask; the link is made after creation and after the
                    // deferred update.
                    subTaskManager.createSubTaskIssueLink(parentIssue, issueResult.getIssue(), runAs);
                } catch (CreateException e) {
                    // NB: not a blocker, we log and continue
                    log.error("Could not create subtask issue link between " + parentIssue.getKey() + " and " + issueResult.getIssue().getKey());
                }
            }

            // newIssue always holds the most recent created issue, so after a multi-create run it
            // refers to the last one. newIssues collects every created issue, reusing a list
            // already present in transientVars.
            transientVars.put("newIssue", issueResult.getIssue());

            List<Issue> newIssues = (List<Issue>) transientVars.get("newIssues");

            if (newIssues == null) {
                newIssues = new ArrayList<Issue>();
                transientVars.put("newIssues", newIssues);
            }

            newIssues.add(issueResult.getIssue());

            // The post-creation script runs as runAs and also sees newIssueKey and newIssue. Its
            // map starts with the transitioning issue and its change holder, and the script may
            // add entries. Each entry whose holder reports changes is then saved with the caller
            // as user, though the transitioning issue only when
            // shouldUpdateIssueAndGenerateHistory agrees.
            if (bRunPostCreationScript) {

                try {

                    authenticationContext.setLoggedInUser(runAs);

                    logManager.pushLocationContext(new ExecutionLocation.GroovyScript("Post creation script"));
                    GroovyExpression expression =
                            new GroovyExpression(Utils.decodeTemplate(args.get("postCreationScript")),
                                    new WorkflowContext(transientVars, args, ps).toString(), scriptManager);

                    expression.addVariable("transientVars", transientVars);
                    expression.addVariable("it", val);
                    expression.addIssueVariable("issue", issue);
                    expression.addIssueVariable("originalIssue", getOriginalIssue(transientVars));
                    expression.addVariable("newIssueKey", issueResult.getIssue().getKey());
                    expression.addVariable("newIssue", issueResult.getIssue());

                    Map<MutableIssue, MyIssueChangeHolder> map = new HashMap<MutableIssue, MyIssueChangeHolder>();
                    map.put(issue, holder);

                    expression.eval(map);
                    logManager.popLocationContext();

                    for (Map.Entry<MutableIssue, MyIssueChangeHolder> entry : map.entrySet()) {
                        if (entry.getValue().isChanged() && (entry.getKey() != issue || shouldUpdateIssueAndGenerateHistory(issue, transientVars, args))) {
                            updateIssue(entry.getKey(), entry.getValue().getChangeItems(), getCallerUser(transientVars, args), false, true);
                        }
                    }
                } finally {
                    // Restores the caller even when the script throws.
                    authenticationContext.setLoggedInUser(oldUser);
                }
            }

            // The comment goes on the transitioning issue, not on the created one, authored by the
            // caller. The types "expression" and "template" are evaluated with the same bindings
            // as the post-creation script, and anything else is posted as literal text. In a
            // multi-create run one comment may be added per pass.
            if (bCommentIssue) {
                String commentString;

                if ("expression".equals(commentType) || "template".equals(commentType)) {
                    logManager.pushLocationContext(new ExecutionLocation.GroovyScript("Comment"));
                    GroovyExpression expression =
                            new GroovyExpression(commentStringOrScript, new WorkflowContext(transientVars, args, ps).toString(), scriptManager);

                    expression.addVariable("transientVars", transientVars);
                    expression.addVariable("it", val);
                    expression.addIssueVariable("issue", issue);
                    expression.addIssueVariable("originalIssue", getOriginalIssue(transientVars));
                    expression.addVariable("newIssueKey", issueResult.getIssue().getKey());
                    expression.addVariable("newIssue", issueResult.getIssue());

                    if ("template".equals(commentType)) {
                        commentString = expression.evalTemplate();
                    } else {
                        // Objects.toString keeps a null script result as null, so it is skipped
                        // rather than posted as the text "null".
                        commentString = Objects.toString(expression.eval(), null);
                    }
                    logManager.popLocationContext();
                } else {
                    commentString = commentStringOrScript;
                }

                // The text is trimmed, and a null or blank result posts nothing.
                if (commentString != null) {
                    commentString = commentString.trim();

                    if (StringUtils.isNotBlank(commentString)) {
                        commentManager
                                .create(issue, getCallerUser(transientVars, args), commentString, restrictToGroup, restrictToRoleID, new Date(),
                                        commentProperties, bSendCommentNotification);
                    }
                }

            }
        }
    }

}
