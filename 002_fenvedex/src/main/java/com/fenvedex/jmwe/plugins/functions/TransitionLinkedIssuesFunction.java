/*
 * Transitions the issues linked to the current issue through one configured link type and
 * direction, as a workflow post-function. executeFunction reads its arguments once. Then, for each
 * linked issue that passes the optional Groovy condition, it tries a newline-separated list of
 * transitions in order and performs only the first one that resolves and is valid. Field values
 * and the comment go with the transition through IssueService while the authentication context
 * temporarily holds the run-as user. Fields that issue input parameters cannot carry are set on
 * the transitioned issue afterwards and saved in one update.
 */
package com.fenvedex.jmwe.plugins.functions;

import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueInputParameters;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.issue.index.IssueIndexManager;
import com.atlassian.jira.issue.link.IssueLink;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.issue.link.IssueLinkTypeManager;
import com.atlassian.jira.issue.util.DefaultIssueChangeHolder;
import com.atlassian.jira.issue.util.IssueUpdater;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.BuildUtilsInfo;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.workflow.IssueWorkflowManager;
import com.atlassian.jira.workflow.TransitionOptions;
import com.atlassian.upm.license.storage.lib.ThirdPartyPluginLicenseStorageManager;
import com.googlecode.jsu.util.FieldCollectionsUtils;
import com.googlecode.jsu.util.WorkflowUtils;
import com.fenvedex.groovy.GroovyExpression;
import com.fenvedex.groovy.ScriptManager;
import com.fenvedex.jmwe.PreferencesService;
import com.fenvedex.jmwe.plugins.WorkflowContext;
import com.fenvedex.workflow.utils.FieldValueHolder;
import com.fenvedex.workflow.utils.FieldValueService;
import com.fenvedex.workflow.utils.MyIssueChangeHolder;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.WorkflowException;
import com.opensymphony.workflow.loader.ActionDescriptor;

import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Transition linked issues.
 */
public class TransitionLinkedIssuesFunction extends AbstractPreserveChangesPostFunction {
    // Instantiate a Logger
    private Logger log = LoggerFactory.getLogger(TransitionLinkedIssuesFunction.class);

    private final IssueLinkManager issueLinkManager;
    private final UserManager userManager;
    private final IssueWorkflowManager issueWorkflowManager;
    /**
     * Filled from the groovyScriptManager argument, not the scriptManager one handed to the
     * superclass; every GroovyExpression built in this class uses this one.
     */
    private final ScriptManager scriptManager;
    private final IssueService issueService;
    private final JiraAuthenticationContext authenticationContext;
    private final FieldCollectionsUtils fieldCollectionsUtils;
    /**
     * Turns copied, literal or script values into issue input parameters before a transition, or
     * sets them directly on the issue after it.
     */
    private final FieldValueService fieldValueService;
    private final FieldManager fieldManager;
    private final IssueLinkTypeManager issueLinkTypeManager;

    public TransitionLinkedIssuesFunction(ThirdPartyPluginLicenseStorageManager licenseManager, IssueUpdater issueUpdater, IssueManager issueManager, BuildUtilsInfo buildUtilsInfo,
                                          IssueIndexManager indexManager, IssueLinkManager issueLinkManager, WorkflowUtils workflowUtils,
                                          UserManager userManager, IssueWorkflowManager issueWorkflowManager, PreferencesService preferencesService,
                                          ScriptManager scriptManager, ScriptManager groovyScriptManager,
                                          IssueService issueService, JiraAuthenticationContext authenticationContext,
                                          FieldCollectionsUtils fieldCollectionsUtils, FieldValueService fieldValueService,
                                          FieldManager fieldManager, IssueLinkTypeManager issueLinkTypeManager) {
        super(licenseManager, issueUpdater, issueManager, buildUtilsInfo, indexManager, workflowUtils, preferencesService, scriptManager);
        this.issueLinkManager = issueLinkManager;
        this.userManager = userManager;
        this.issueWorkflowManager = issueWorkflowManager;
        this.scriptManager = groovyScriptManager;
        this.issueService = issueService;
        this.authenticationContext = authenticationContext;
        this.fieldCollectionsUtils = fieldCollectionsUtils;
        this.fieldValueService = fieldValueService;
        this.fieldManager = fieldManager;
        this.issueLinkTypeManager = issueLinkTypeManager;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void executeFunction(Map transientVars, Map args, PropertySet ps, MyIssueChangeHolder holder) throws WorkflowException {
        final MutableIssue issue = this.getIssue(transientVars);
        final String transitionNames = Utils.decodeTemplate((String) args.get("transition"));
        final String rawLinkType = (String) args.get("selectedLinkType");
        final String transitionType = (String) args.get("transitionType");

        // fieldsToSet maps field IDs to actions (copy, set, or a script or template); an empty
        // argument means no fields. It is parsed before the link type is checked, so malformed
        // JSON throws even when the function would otherwise do nothing.
        String fieldsToSetJSON = Utils.decodeTemplate((String) args.get("fieldsToSet"));
        WorkflowCreateIssueFunction.FieldsToSet fieldsToSet;
        if (StringUtils.isEmpty(fieldsToSetJSON)) {
            fieldsToSet = new WorkflowCreateIssueFunction.FieldsToSet();
        } else {
            try {
                fieldsToSet = (new ObjectMapper()).readValue(fieldsToSetJSON, WorkflowCreateIssueFunction.FieldsToSet.class);
            } catch (IOException e) {
                throw new IllegalArgumentException("Invalid fields to set option: " + fieldsToSetJSON, e);
            }
        }

        // selectedLinkType has the form direction:id, e.g. "inward:10000"; a blank value, or one
        // that does not split into exactly two parts on ':', is logged and the function returns
        // without touching any issue.
        if (StringUtils.isBlank(rawLinkType) || rawLinkType.split(":").length != 2) {
            log.warn("TransitionLinkedIssuesFunction is not configured with a valid link type ID.");
            return;
        }
        String commentType = (String)args.get("commentType");
        String commentStringOrScript = Utils.decodeTemplate((String)args.get("comment"));
        String restrictToGroup = (String) args.get("restrictToGroup");
        // A blank group becomes null, meaning no group restriction, which lets the role
        // restriction take effect when the comment is added.
        if (StringUtils.isBlank(restrictToGroup)) {
            restrictToGroup = null;
        }
        String restrictToRoleIDStr = (String)args.get("restrictToProjectRole");
        Long restrictToRoleID = null;
        // A non-numeric role ID throws NumberFormatException here, whereas a bad link type ID
        // below is wrapped in an IllegalArgumentException.
        if (StringUtils.isNotBlank(restrictToRoleIDStr)) {
            restrictToRoleID = Long.parseLong(restrictToRoleIDStr);
        }

        // Only a direction of "inward", in any case, selects inward links; any other direction,
        // such as "outward", is treated as outward.
        final boolean isInwardLink = rawLinkType.split(":")[0].equalsIgnoreCase("inward");
        final Long linkTypeId;
        try {
            // For example, "outward:abc" fails to parse here and throws an
            // IllegalArgumentException that quotes the raw value.
            linkTypeId = new Long(Long.parseLong(rawLinkType.split(":")[1]));
        } catch (NumberFormatException e) {
            StringBuffer sb = new StringBuffer();
            throw new IllegalArgumentException(sb.append("TransitionLinkedIssuesFunction not configured with a valid link type ID: ")
                    .append(rawLinkType).append(" can not be parsed.").toString());
        }

        // Transitions run as the caller by default; a non-blank runAsUser argument replaces the
        // caller with the user of that name, looked up even when the name is not a known user.
        ApplicationUser runAsUser = getCallerUser(transientVars, args);
        if (StringUtils.isNotBlank((String)args.get("runAsUser"))) {
            runAsUser = userManager.getUserByNameEvenWhenUnknown((String)args.get("runAsUser"));
        }

        TransitionOptions.Builder transitionOptionsBuilder = new TransitionOptions.Builder();
        // Unless triggerEvent is "yes" the transition is marked automatic; each skip flag needs
        // the value "yes", in any case, to take effect.
        if (!"yes".equalsIgnoreCase((String)args.get("triggerEvent"))) {
            transitionOptionsBuilder.setAutomaticTransition();
        }
        if ("yes".equalsIgnoreCase((String)args.get("skipConditions"))) {
            transitionOptionsBuilder.skipConditions();
        }
        if ("yes".equalsIgnoreCase((String)args.get("skipValidators"))) {
            transitionOptionsBuilder.skipValidators();
        }
        if ("yes".equalsIgnoreCase((String)args.get("skipPermissions"))) {
            transitionOptionsBuilder.skipPermissions();
        }
        TransitionOptions transitionOptions = transitionOptionsBuilder.build();


        // The list of links is taken once, before any linked issue is transitioned.
        List<IssueLink> links = com.fenvedex.groovy.LinkUtil.getIssueLinks(issueLinkManager, issueLinkTypeManager, issueManager, issue,
                linkTypeId, isInwardLink, true, true);

        for (IssueLink issueLink : links) {
            // For inward links the linked issue is the link's source; for outward links it is the
            // destination.
            Issue linkedIssue = isInwardLink ? issueLink.getSourceObject() : issueLink.getDestinationObject();

            // groovyCondition builds the optional condition anew for each link; when it returns
            // null no filter applies, otherwise a false result skips this linked issue entirely.
            GroovyExpression groovyExpression = groovyCondition(transientVars, args, ps);
            if (groovyExpression != null) {
                if (!groovyExpression.addIssueVariable("linkedIssue", linkedIssue).evalAsBoolean()) {
                    continue;
                }
            }
            String transitionNameOrId = transitionNames;
            // In expression mode the transition argument is a script evaluated per linked issue. A
            // collection result is joined with newlines, so ["Close", "41"] gives the same list as
            // the literal text "Close\n41"; any other result is used through toString.
            if ("expression".equals(transitionType)) {
                GroovyExpression expression = new GroovyExpression(
                        transitionNames,
                        new WorkflowContext(transientVars, args, ps).toString(),
                        scriptManager);
                expression.addVariable("transientVars", transientVars);
                expression.addIssueVariable("issue", issue);
                expression.addIssueVariable("originalIssue", getOriginalIssue(transientVars));
                expression.addIssueVariable("linkedIssue", linkedIssue);
                Object eval = expression.eval();
                if (eval instanceof Collection) {
                    transitionNameOrId = StringUtils.join((Collection)eval, "\n");
                } else {
                    transitionNameOrId = eval.toString();
                }
            }
            boolean foundTransition = false;
            // Each line is one candidate, split on Windows or Unix line endings. The label lets
            // the error paths and the success path stop trying further candidates for this linked
            // issue.
            transitions: for (String transitionName : transitionNameOrId.split("\r?\n")) {
                ActionDescriptor transition;
                //-- By name or by ID?
                try {
                    // A line that parses as a number is looked up as a transition ID; otherwise
                    // the NumberFormatException falls back to lookup by name, so "41" is tried by
                    // ID and "Close" by name.
                    transition = Utils.transitionFromId(linkedIssue, transitionName);
                } catch (NumberFormatException e) {
                    transition = Utils.transitionFromName(linkedIssue, transitionName);
                }

                // Candidates that resolve to nothing are skipped silently; foundTransition only
                // records that some line named an existing transition, even if that transition
                // then proves invalid.
                if (transition == null) {
                    continue;
                }
                foundTransition = true;
                // A transition that exists but is not valid for the run-as user with these options
                // is skipped in favour of the next line.
                if (!issueWorkflowManager.isValidAction(linkedIssue, transition.getId(), transitionOptions, runAsUser)) {
                    log.info("Transition " + transitionNameOrId + " is not valid on issue "
                            + linkedIssue.getKey() + " for user " + runAsUser + ". Skipping.");
                    continue transitions;
                }

                final IssueInputParameters issueInputParameters = issueService.newIssueInputParameters();
                // Screen checks are skipped, and fields not given in these parameters keep their
                // current values on the linked issue.
                issueInputParameters.setSkipScreenCheck(true);
                issueInputParameters.setRetainExistingValuesWhenParameterNotProvided(true, true);

                // The logged-in user is swapped for the run-as user during field evaluation,
                // validation and the transition. The finally block restores it even when an
                // exception or a break leaves the try.
                ApplicationUser oldUser = authenticationContext.getLoggedInUser();
                // Collects the field actions that issue input parameters cannot carry, to be
                // applied only after the transition succeeds.
                WorkflowCreateIssueFunction.FieldsToSet fieldsToSetAfterCreation = new WorkflowCreateIssueFunction.FieldsToSet();
                IssueService.IssueResult issueResult;
                try {
                    authenticationContext.setLoggedInUser(runAsUser);
                    //-- handle fields to set
                    for (Map.Entry<String, WorkflowCreateIssueFunction.FieldAction> fieldActionEntry
                            : fieldsToSet.entrySet()) {
                        if (fieldCollectionsUtils.getNonIssueInputParamFields().contains(fieldActionEntry.getKey())) {
                            //-- field not settable through the issue input parameters
                            fieldsToSetAfterCreation.put(fieldActionEntry.getKey(), fieldActionEntry.getValue());
                            continue;
                        }
                        // copy reads the value from the current issue and set uses the configured
                        // literal. Any other action is a script: "template" is rendered as a
                        // template, and anything else is evaluated as an expression.
                        if (fieldActionEntry.getValue().getAction().equals("copy")) {
                            FieldValueHolder fvh =
                                    fieldValueService.createFieldValueHolder(issue, fieldActionEntry.getKey());
                            fieldValueService.addValueToIssueInputParameters(issueInputParameters, fieldActionEntry.getKey(), fvh, linkedIssue);
                        } else if (fieldActionEntry.getValue().getAction().equals("set")) {
                            FieldValueHolder fvh = new FieldValueHolder(fieldActionEntry.getValue().getValue());
                            fieldValueService.addValueToIssueInputParameters(issueInputParameters, fieldActionEntry.getKey(), fvh, linkedIssue);
                        } else {
                            // groovy
                            GroovyExpression expression = new GroovyExpression(
                                    fieldActionEntry.getValue().getValue(),
                                    new WorkflowContext(transientVars, args, ps).toString(),
                                    scriptManager);
                            expression.addVariable("transientVars", transientVars);
                            // currentUser is the user who was logged in before the swap, not the
                            // run-as user.
                            expression.addVariable("currentUser", oldUser);
                            expression.addIssueVariable("issue", issue);
                            expression.addIssueVariable("linkedIssue", linkedIssue);
                            expression.addIssueVariable("originalIssue", getOriginalIssue(transientVars));
                            Object res;
                            if (fieldActionEntry.getValue().getAction().equals("template")) {
                                res = expression.evalTemplate();
                            } else {
                                res = expression.eval();
                            }
                            FieldValueHolder fvh = fieldValueService.createFieldValueHolderFomGroovyResult(res, fieldActionEntry.getKey());
                            fieldValueService.addValueToIssueInputParameters(issueInputParameters, fieldActionEntry.getKey(), fvh, linkedIssue);
                        }
                    }

                    //-- comment?
                    if (StringUtils.isNotBlank(commentStringOrScript)) {
                        // The comment is computed only when the comment argument is non-blank. The
                        // expression and template types evaluate it per linked issue; any other
                        // type uses the text as given.
                        String commentString;
                        if ("expression".equals(commentType)||"template".equals(commentType)) {
                            GroovyExpression expression = new GroovyExpression(
                                    commentStringOrScript,
                                    new WorkflowContext(transientVars, args, ps).toString(),
                                    scriptManager);

                            expression.addVariable("transientVars", transientVars);
                            expression.addIssueVariable("issue", issue);
                            expression.addIssueVariable("originalIssue", getOriginalIssue(transientVars));
                            expression.addVariable("linkedIssue", linkedIssue);
                            if ("template".equals(commentType)) {
                                commentString = expression.evalTemplate();
                            } else {
                                // A null script result becomes a null comment, so no comment is
                                // added.
                                commentString = Objects.toString(expression.eval(), null);
                            }
                        } else {
                            commentString = commentStringOrScript;
                        }
                        // The comment is trimmed, and an all-whitespace result adds nothing. Group
                        // visibility wins over role visibility when both are configured; with
                        // neither, the comment is unrestricted.
                        if (commentString != null) {
                            commentString = commentString.trim();
                            if (StringUtils.isNotBlank(commentString)) {

                                if (restrictToGroup != null) {
                                    issueInputParameters.setComment(commentString, restrictToGroup);
                                } else if (restrictToRoleID != null) {
                                    issueInputParameters.setComment(commentString, restrictToRoleID);
                                } else {
                                    issueInputParameters.setComment(commentString);
                                }
                            }
                        }
                    }

                    // Validation uses the input parameters and options built above; a failure here
                    // does not fall through to the next candidate transition.
                    IssueService.TransitionValidationResult transitionValidationResult = issueService.validateTransition(
                            runAsUser,
                            linkedIssue.getId(),
                            transition.getId(),
                            issueInputParameters,
                            transitionOptions
                    );
                    if (!transitionValidationResult.isValid()) {
                        ErrorCollection errorCollection = transitionValidationResult.getErrorCollection();
                        // The message lists the general error messages first, then each field
                        // error as field name and message.
                        StringBuilder sb = new StringBuilder();
                        if (errorCollection.hasAnyErrors()) {
                            sb.append("Field validation error(s) while transitioning issue:\n");
                            for (Iterator iter = errorCollection.getErrorMessages().iterator(); iter
                                    .hasNext();) {
                                String errMsg = (String)iter.next();
                                sb.append("\t" + errMsg + "\n");
                            }
                            for (Iterator iter = errorCollection.getErrors().keySet().iterator(); iter
                                    .hasNext();) {
                                String fieldName = (String)iter.next();
                                sb.append("\tField " + fieldName + ": "
                                        + errorCollection.getErrors().get(fieldName) + "\n");
                            }
                        }
                        // Whether a failure throws or is only logged depends on the preferences of
                        // the calling user, not the run-as user.
                        if (preferencesService.shouldThrowException(getCallerUser(transientVars, args))) {
                            throw new IllegalArgumentException("Error while triggering transition ["
                                    + transitionNameOrId + "] on issue "
                                    + linkedIssue.getKey()
                                    + ": " + sb.toString());
                        }
                        log.warn("Error while triggering transition ["
                                + transitionNameOrId + "] on issue "
                                + linkedIssue.getKey()
                                + ": " + sb.toString());

                        // After a validation failure no further candidates are tried for this
                        // linked issue, and the outer loop moves on to the next link.
                        break transitions;
                    }

                    // The transition itself also runs while the run-as user is logged in.
                    issueResult = issueService.transition(runAsUser, transitionValidationResult);
                } finally {
                    authenticationContext.setLoggedInUser(oldUser);
                }
                // A failed transition is reported the same way as a failed validation and likewise
                // stops trying candidates for this linked issue.
                if (!issueResult.isValid()) {
                    ErrorCollection errorCollection = issueResult.getErrorCollection();
                    StringBuilder sb = new StringBuilder();
                    if (errorCollection.hasAnyErrors()) {
                        sb.append("Field validation error(s) while transitioning issue:\n");
                        for (Iterator iter = errorCollection.getErrorMessages().iterator(); iter
                                .hasNext();) {
                            String errMsg = (String)iter.next();
                            sb.append("\t" + errMsg + "\n");
                        }
                        for (Iterator iter = errorCollection.getErrors().keySet().iterator(); iter
                                .hasNext();) {
                            String fieldName = (String)iter.next();
                            sb.append("\tField " + fieldName + ": "
                                    + errorCollection.getErrors().get(fieldName) + "\n");
                        }
                    }
                    if (preferencesService.shouldThrowException(getCallerUser(transientVars, args))) {
                        throw new IllegalArgumentException("Error while triggering transition ["
                                + transitionNameOrId + "] on issue "
                                + linkedIssue.getKey()
                                + ": " + sb.toString());
                    }
                    log.warn("Error while triggering transition ["
                            + transitionNameOrId + "] on issue "
                            + linkedIssue.getKey()
                            + ": " + sb.toString());

                    break transitions;
                }

                //-- Handling the fields to set after the transition, which were not part of the issue input parameters
                DefaultIssueChangeHolder changeHolder = new DefaultIssueChangeHolder();
                boolean fieldsSet = false;
                for (Map.Entry<String, WorkflowCreateIssueFunction.FieldAction> fieldActionEntry
                        : fieldsToSetAfterCreation.entrySet()) {
                    Field f = fieldManager.getField(fieldActionEntry.getKey());
                    if (fieldActionEntry.getValue().getAction().equals("copy")) {
                        FieldValueHolder fvh =
                                fieldValueService.createFieldValueHolder(issue, fieldActionEntry.getKey());
                        // Copy and set work as in the pre-transition pass but write straight to
                        // the transitioned issue instead of to the input parameters.
                        fieldValueService.setFieldValue(issueResult.getIssue(), f, fvh, null, changeHolder, false, false);
                        fieldsSet = true;
                    } else if  (fieldActionEntry.getValue().getAction().equals("set")) {
                        FieldValueHolder fvh =
                                new FieldValueHolder(fieldActionEntry.getValue().getValue());
                        fieldValueService.setFieldValue(issueResult.getIssue(), f, fvh, null, changeHolder, false, false);
                        fieldsSet = true;
                    } else {
                        // groovy
                        GroovyExpression expression = new GroovyExpression(
                                fieldActionEntry.getValue().getValue(),
                                new WorkflowContext(transientVars, args, ps).toString(),
                                scriptManager);
                        // These scripts run after the logged-in user has been restored, and unlike
                        // the pre-transition scripts they get no currentUser variable.
                        expression.addVariable("transientVars", transientVars);
                        expression.addIssueVariable("issue", issue);
                        expression.addIssueVariable("linkedIssue", linkedIssue);
                        expression.addIssueVariable("originalIssue", getOriginalIssue(transientVars));
                        Object res;
                        if (fieldActionEntry.getValue().getAction().equals("template")) {
                            res = expression.evalTemplate();
                        } else {
                            res = expression.eval();
                        }
                        FieldValueHolder fvh = fieldValueService.createFieldValueHolderFomGroovyResult(res, fieldActionEntry.getKey());
                        fieldValueService.setFieldValue(issueResult.getIssue(), f, fvh, null, changeHolder, false, false);
                        fieldsSet = true;
                    }
                }

                // The transitioned issue is saved once, as the run-as user, and only when at least
                // one deferred field was set.
                if (fieldsSet) {
                    updateIssue(issueResult.getIssue(), changeHolder.getChangeItems(), runAsUser, false, false);
                }
                //-- only the first transition that succeeds is triggered
                break transitions;
            }
            // Logged only when no line resolved to an existing transition; invalid or failed
            // transitions are logged above instead.
            if (!foundTransition) {
                log.info("None of the specified transitions exists for this issue.");
            }
        }
    }
}
