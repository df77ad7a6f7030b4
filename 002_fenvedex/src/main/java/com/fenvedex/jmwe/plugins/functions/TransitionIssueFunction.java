/*
 * Runs a Jira workflow post-function that pushes the current issue through a further workflow
 * transition, driven by the configuration map passed in `args`. An optional Groovy condition can
 * skip the whole step. The transition list is either literal text or the result of a Groovy
 * expression. Candidates are tried in order, and the first one valid for the run-as user is
 * validated and executed while the logged-in user is temporarily switched to that user. Fields
 * that cannot travel as issue input parameters are applied and saved only after the transition
 * completes. Depending on the caller's preferences, errors are either thrown or logged.
 */
package com.fenvedex.jmwe.plugins.functions;

import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.IssueInputParameters;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.issue.index.IssueIndexManager;
import com.atlassian.jira.issue.util.DefaultIssueChangeHolder;
import com.atlassian.jira.issue.util.IssueUpdater;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.BuildUtilsInfo;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.workflow.IssueWorkflowManager;
import com.atlassian.jira.workflow.WorkflowTransitionUtil;
import com.atlassian.jira.workflow.WorkflowTransitionUtilFactory;
import com.atlassian.sal.api.executor.ThreadLocalDelegateExecutorFactory;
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
import com.opensymphony.workflow.loader.WorkflowDescriptor;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jackson.map.ObjectMapper;
import org.ofbiz.core.entity.DelegatorInterface;
import org.ofbiz.core.entity.GenericEntityException;
import org.ofbiz.core.entity.GenericValue;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Post-function whose work is done in `executeFunction`, which receives the issue via
 * `transientVars` and its settings via `args`; licence, updater, issue manager, index and
 * preference services are handed to the superclass.
 */
public class TransitionIssueFunction extends AbstractPreserveChangesPostFunction
{

    private Logger log = LoggerFactory.getLogger(TransitionIssueFunction.class);

    /**
     * Key in `args` holding the transition list: one transition id or name per line, or a Groovy
     * script when `transitionType` is "expression".
     */
    public final static String TRANSITION = "transition";

    private final ThreadLocalDelegateExecutorFactory threadLocalDelegateExecutorFactory;
    private final IssueWorkflowManager issueWorkflowManager;
    private final UserManager userManager;
    private final ScriptManager scriptManager;
    private final IssueService issueService;
    private final JiraAuthenticationContext authenticationContext;
    private final FieldCollectionsUtils fieldCollectionsUtils;
    private final FieldValueService fieldValueService;
    private final FieldManager fieldManager;
    private final WorkflowTransitionUtilFactory workflowTransitionUtilFactory;

    /**
     * Takes two `ScriptManager` parameters: the first goes to the superclass, and the second is
     * the one stored here and passed to every `GroovyExpression` built in this class.
     */
    public TransitionIssueFunction(ThirdPartyPluginLicenseStorageManager licenseManager, IssueUpdater issueUpdater, IssueManager issueManager, BuildUtilsInfo buildUtilsInfo,
                                   IssueIndexManager indexManager, WorkflowUtils workflowUtils, ThreadLocalDelegateExecutorFactory threadLocalDelegateExecutorFactory,
                                   IssueWorkflowManager issueWorkflowManager, UserManager userManager, PreferencesService preferencesService, ScriptManager scriptManager,
                                   ScriptManager scriptManager1, IssueService issueService, JiraAuthenticationContext authenticationContext,
                                   FieldCollectionsUtils fieldCollectionsUtils, FieldValueService fieldValueService, FieldManager fieldManager,
                                   WorkflowTransitionUtilFactory workflowTransitionUtilFactory)
    {
        super(licenseManager, issueUpdater, issueManager, buildUtilsInfo, indexManager, workflowUtils, preferencesService, scriptManager);
        this.threadLocalDelegateExecutorFactory = threadLocalDelegateExecutorFactory;
        this.issueWorkflowManager = issueWorkflowManager;
        this.userManager = userManager;
        this.scriptManager = scriptManager1;
        this.issueService = issueService;
        this.authenticationContext = authenticationContext;
        this.fieldCollectionsUtils = fieldCollectionsUtils;
        this.fieldValueService = fieldValueService;
        this.fieldManager = fieldManager;
        this.workflowTransitionUtilFactory = workflowTransitionUtilFactory;
    }

    @Override
    public void executeFunction(final Map transientVars, final Map args, final PropertySet ps, final MyIssueChangeHolder holder) throws WorkflowException
    {
        final MutableIssue issue = getIssue(transientVars);
        // The decoded text is later split into lines, so several candidate transitions can be
        // listed in order of preference.
        String transitionNames = Utils.decodeTemplate((String) (args.get(TRANSITION)));
        String transitionType = (String)args.get("transitionType");

        GroovyExpression groovyExpression = groovyCondition(transientVars, args, ps);

        // A null expression means no condition is configured and the function proceeds; a false
        // result ends it quietly, with no error and no transition.
        if(null != groovyExpression && ! groovyExpression.evalAsBoolean()) {
            log.debug("Skipping Transition Issue post-function because condition script returned false");
            return;
        }

        // The JSON maps field ids to a `FieldAction` (an action plus a value); when it is missing
        // or empty an empty map is used, so no fields are set.
        String fieldsToSetJSON = Utils.decodeTemplate((String)args.get("fieldsToSet"));
        WorkflowCreateIssueFunction.FieldsToSet fieldsToSet;

        if(StringUtils.isEmpty(fieldsToSetJSON))
            fieldsToSet = new WorkflowCreateIssueFunction.FieldsToSet();
        else
        {
            try
            {
                fieldsToSet = new ObjectMapper().readValue(fieldsToSetJSON, WorkflowCreateIssueFunction.FieldsToSet.class);
            }
            catch (IOException e)
            {
                // Malformed JSON aborts the post-function instead of transitioning with partial
                // settings.
                throw new IllegalArgumentException("Invalid fields to set option: " + fieldsToSetJSON, e);
            }
        }
        String commentType = (String) args.get("commentType");
        String commentStringOrScript = Utils.decodeTemplate((String) args.get("comment"));

        String restrictToGroup = (String) args.get("restrictToGroup");
        // A blank group is normalised to null so the comment visibility check further down can
        // fall through to the project role.
        if(StringUtils.isBlank(restrictToGroup))
            restrictToGroup = null;

        String restrictToRoleIDStr = (String) args.get("restrictToProjectRole");
        Long restrictToRoleID = null;
        // A non-numeric role id throws `NumberFormatException` here, before any transition is
        // attempted.
        if(StringUtils.isNotBlank(restrictToRoleIDStr))
            restrictToRoleID = Long.parseLong(restrictToRoleIDStr);

        // In expression mode the script's result replaces the literal text; a collection result
        // such as ["Start Progress", "31"] becomes "Start Progress\n31", giving two candidates.
        if("expression".equals(transitionType))
        {
            GroovyExpression expression = new GroovyExpression(transitionNames, new WorkflowContext(transientVars, args, ps).toString(), scriptManager);
            expression.addVariable("transientVars", transientVars);
            expression.addIssueVariable("issue", issue);
            expression.addIssueVariable("originalIssue", getOriginalIssue(transientVars));
            Object eval = expression.eval();
            if(eval instanceof Collection)
                transitionNames = StringUtils.join((Collection)eval, "\n");
            else
                transitionNames = eval.toString();
        }


        // perform the transition
        ApplicationUser runAsUser = getCallerUser(transientVars, args);
        // Transitions run as the caller by default; a non-blank `runAsUser` argument substitutes
        // that named user for validation, execution and the later field update.
        if(StringUtils.isNotBlank((String) args.get("runAsUser")))
            runAsUser = userManager.getUserByNameEvenWhenUnknown((String) args.get("runAsUser"));

        WorkflowDescriptor workflowDescriptor = (WorkflowDescriptor) transientVars.get("descriptor");
        // A non-null initial action for the current action id means this post-function is running
        // on the Create transition.
        if (workflowDescriptor.getInitialAction((Integer) transientVars.get("actionId")) != null){
            // on the create transition, mark the still "created" workflow entry as activated
            DelegatorInterface delegatorInterface = ComponentAccessor.getComponent(DelegatorInterface.class);
            GenericValue genericValue = null;
            try {
                // The row is looked up by the issue's workflow id; a missing row means the
                // workflow entry has not been stored yet, so the function fails with a message
                // asking for it to be placed last.
                genericValue = delegatorInterface.findByPrimaryKey("OSWorkflowEntry",Collections.singletonMap("id", issue.getWorkflowId()));
                if (genericValue == null){
                    throw new WorkflowException("The Transition Issue post-function, on the Create transition, must be moved to the bottom of the list.");
                }
                // Only a state of 0 is changed to 1; any other state is left as it is.
                if(genericValue.get("state").equals(0)){
                    genericValue.set("state",1);
                    genericValue.store();
                }
            } catch (GenericEntityException e) {
                // Only entity-layer errors are swallowed and logged; the `WorkflowException`
                // thrown above is not a `GenericEntityException` and so propagates.
                log.error("delegatorInterface.findByPrimaryKey threw error",e);
            }
        }

        // Set when a candidate resolves to a transition valid for the run-as user; if it stays
        // false, the end of the method throws.
        boolean foundTransition = false;
        // Splits on both Unix and Windows line ends, so "11\r\nDone" yields the candidates "11"
        // and "Done".
        for (String transitionName : transitionNames.split("\r?\n")) {
            // Find the required transition
            ActionDescriptor transition;
            try
            {
                // Each candidate is first tried as a numeric transition id; a
                // `NumberFormatException` sends it to lookup by name instead.
                transition = Utils.transitionFromId(issue, transitionName);
            }
            catch (NumberFormatException e)
            {
                // maybe it's the transition name
                transition = Utils.transitionFromName(issue, transitionName);
            }

            // Unknown ids or names are skipped silently, and the next line is tried.
            if (transition == null)
                continue;

            // Validity is checked for the run-as user, not the caller, so a transition hidden from
            // that user by conditions or permissions is skipped with an info log.
            if(!issueWorkflowManager.isValidAction(issue, transition.getId(), runAsUser)) {
                log.info("Transition " + transitionName + " is not valid on issue " + issue.getKey() + " for user " + runAsUser.getName() + ". Skipping.");
                continue;
            }
            foundTransition = true;

            IssueInputParameters issueInputParameters = issueService.newIssueInputParameters();
            // Screen checks stay on, and existing values are retained for parameters that are not
            // supplied, so only configured fields change through the transition.
            issueInputParameters.setSkipScreenCheck(false);
            issueInputParameters.setRetainExistingValuesWhenParameterNotProvided(true, false);

            // The current logged-in user is captured so the finally block can restore it, and it
            // is exposed to field scripts as `currentUser`.
            ApplicationUser oldUser = authenticationContext.getLoggedInUser();

            // Fields that cannot be passed as input parameters are collected here and written
            // after the transition has run.
            WorkflowCreateIssueFunction.FieldsToSet fieldsToSetAfterCreation = new WorkflowCreateIssueFunction.FieldsToSet();
            ErrorCollection errorCollection;
            try
            {
                authenticationContext.setLoggedInUser(runAsUser);

                for(Map.Entry<String, WorkflowCreateIssueFunction.FieldAction> fieldActionEntry: fieldsToSet.entrySet()) {
                    if(fieldCollectionsUtils.getNonIssueInputParamFields().contains(fieldActionEntry.getKey())) {
                        fieldsToSetAfterCreation.put(fieldActionEntry.getKey(), fieldActionEntry.getValue());
                        continue;
                    }

                    // A "set" action passes the configured literal; any other action runs it as
                    // Groovy, using `evalTemplate` for "template" and `eval` otherwise, and
                    // converts the result to a field value.
                    if (fieldActionEntry.getValue().getAction().equals("set")) {
                        FieldValueHolder fvh = new FieldValueHolder(fieldActionEntry.getValue().getValue());
                        fieldValueService.addValueToIssueInputParameters(issueInputParameters, fieldActionEntry.getKey(), fvh, issue);
                    } else {
                        GroovyExpression expression = new GroovyExpression(fieldActionEntry.getValue().getValue(), new WorkflowContext(transientVars, args, ps).toString(), scriptManager);
                        expression.addVariable("transientVars", transientVars);
                        expression.addVariable("currentUser", oldUser);
                        expression.addIssueVariable("issue", issue);
                        expression.addIssueVariable("originalIssue", getOriginalIssue(transientVars));

                        Object res;
                        if (fieldActionEntry.getValue().getAction().equals("template")) {
                            res = expression.evalTemplate();
                        } else {
                            res = expression.eval();
                        }

                        FieldValueHolder fvh = fieldValueService.createFieldValueHolderFomGroovyResult(res, fieldActionEntry.getKey());

                        fieldValueService.addValueToIssueInputParameters(issueInputParameters, fieldActionEntry.getKey(), fvh, issue);
                    }
                }

                // Holds the comment text and its visibility key, merged into the validated field
                // values so the transition receives them as parameters.
                Map<String, Object> additionalParams = new HashMap<String, Object>();
                if (StringUtils.isNotBlank(commentStringOrScript))
                {
                    String commentString;
                    // "expression" and "template" are evaluated as Groovy; any other comment type,
                    // including null, uses the text literally.
                    if ("expression".equals(commentType) || "template".equals(commentType))
                    {
                        GroovyExpression expression = new GroovyExpression(commentStringOrScript, new WorkflowContext(transientVars, args, ps).toString(), scriptManager);
                        expression.addVariable("transientVars", transientVars);
                        expression.addIssueVariable("issue", issue);
                        expression.addIssueVariable("originalIssue", getOriginalIssue(transientVars));
                        if ("template".equals(commentType))
                            commentString = expression.evalTemplate();
                        else
                            commentString = Objects.toString(expression.eval(), null);
                    } else {
                        commentString = commentStringOrScript;
                    }


                    if(null != commentString)
                    {
                        commentString = commentString.trim();

                        // A comment that is blank after trimming is dropped, so an empty result
                        // never produces an empty comment.
                        if(StringUtils.isNotBlank(commentString)) {
                            //Add a comment if one was passed in and not blank
                            if (restrictToGroup != null) {
                                issueInputParameters.setComment(commentString, restrictToGroup);
                                additionalParams.put("commentLevel", restrictToGroup);
                            } else if (restrictToRoleID != null) {
                                issueInputParameters.setComment(commentString, restrictToRoleID);
                                additionalParams.put("roleLevel", restrictToRoleID.toString());
                            } else {
                                issueInputParameters.setComment(commentString);
                            }
                            additionalParams.put("comment", commentString);
                        }
                    }
                }

                // Validation runs as the run-as user against the issue id, with all field and
                // comment parameters gathered above.
                IssueService.TransitionValidationResult transitionValidationResult = issueService.validateTransition(runAsUser, issue.getId(), transition.getId(), issueInputParameters);

                WorkflowTransitionUtil workflowTransitionUtil = workflowTransitionUtilFactory.create();

                // On failed validation the util is left unconfigured and its errors replace the
                // ones reported here; otherwise the util receives the issue, user key, action and
                // parameters, then validates again.
                if (!transitionValidationResult.isValid()) {
                    errorCollection = transitionValidationResult.getErrorCollection();
                } else {
                    // pass the validated field values, plus the comment parameters, on to the transition
                    workflowTransitionUtil.setIssue(issue);
                    workflowTransitionUtil.setUserkey(runAsUser.getKey());
                    workflowTransitionUtil.setAction(transition.getId());
                    Map<String, Object> fieldValuesHolder = transitionValidationResult.getFieldValuesHolder();
                    fieldValuesHolder.putAll(additionalParams);
                    workflowTransitionUtil.setParams(fieldValuesHolder);

                    errorCollection = workflowTransitionUtil.validate();

                }
                // Any error stops the function before `progress`, so the issue is not
                // transitioned; the caller's preference decides between throwing and logging
                // followed by a return, and the return also skips the final "not found" check.
                if (errorCollection.hasAnyErrors()) {
                    StringBuilder sb = new StringBuilder();
                    if (errorCollection.hasAnyErrors()) {
                        sb.append("Field validation error(s) while transitioning issue:\n");
                        Iterator iter = errorCollection.getErrorMessages().iterator();
                        while (iter.hasNext()) {
                            String errMsg = (String) iter.next();
                            sb.append("\t" + errMsg + "\n");
                        }
                        iter = errorCollection.getErrors().keySet().iterator();
                        while (iter.hasNext()) {
                            String fieldName = (String) iter.next();
                            sb.append("\tField " + fieldName + ": " + errorCollection.getErrors().get(fieldName) + "\n");
                        }
                    }
                    if (preferencesService.shouldThrowException(getCallerUser(transientVars, args)))
                        throw new IllegalArgumentException("Error while triggering transition [" + transitionName + "] on issue " + issue.getKey() + ": " + sb.toString());
                    else {
                        log.warn("Error while triggering transition [" + transitionName + "] on issue " + issue.getKey() + ": " + sb.toString());
                        return;
                    }
                }
                // Performs the transition itself; its errors are handled only after the finally
                // block has restored the original user.
                errorCollection = workflowTransitionUtil.progress();
            } finally {
                // Runs on every path, including the throws and returns above, so the run-as user
                // never stays logged in after this candidate.
                authenticationContext.setLoggedInUser(oldUser);
            }
            // Errors from executing the transition are reported the same way as validation errors:
            // thrown or logged according to the caller's preference.
            if (errorCollection.hasAnyErrors()) {
                StringBuilder sb = new StringBuilder();
                if (errorCollection.hasAnyErrors()) {
                    sb.append("Field validation error(s) while transitioning issue:\n");
                    Iterator iter = errorCollection.getErrorMessages().iterator();
                    while (iter.hasNext()) {
                        String errMsg = (String) iter.next();
                        sb.append("\t" + errMsg + "\n");
                    }
                    iter = errorCollection.getErrors().keySet().iterator();
                    while (iter.hasNext()) {
                        String fieldName = (String) iter.next();
                        sb.append("\tField " + fieldName + ": " + errorCollection.getErrors().get(fieldName) + "\n");
                    }
                }
                if (preferencesService.shouldThrowException(getCallerUser(transientVars, args)))
                    throw new IllegalArgumentException("Error while triggering transition [" + transitionName + "] on issue " + issue.getKey() + ": " + sb.toString());
                else {
                    log.warn("Error while triggering transition [" + transitionName + "] on issue " + issue.getKey() + ": " + sb.toString());
                    return;
                }
            }

            // Collects change items from the deferred field writes so they can be recorded in one
            // update.
            DefaultIssueChangeHolder changeHolder = new DefaultIssueChangeHolder();

            for(Map.Entry<String, WorkflowCreateIssueFunction.FieldAction> fieldActionEntry: fieldsToSetAfterCreation.entrySet()) {
                Field f = fieldManager.getField(fieldActionEntry.getKey());
                // "copy" builds the value from the issue's own current field, "set" uses the
                // literal, and anything else is evaluated as Groovy; unlike the earlier loop,
                // these scripts get no `currentUser` variable.
                if(fieldActionEntry.getValue().getAction().equals("copy")) {
                    FieldValueHolder fvh = fieldValueService.createFieldValueHolder(issue, fieldActionEntry.getKey());

                    fieldValueService.setFieldValue(issue, f, fvh, null, changeHolder, false, false);
                } else if (fieldActionEntry.getValue().getAction().equals("set")) {
                    FieldValueHolder fvh = new FieldValueHolder(fieldActionEntry.getValue().getValue());
                    fieldValueService.setFieldValue(issue, f, fvh, null, changeHolder, false, false);
                } else {
                    GroovyExpression expression = new GroovyExpression(fieldActionEntry.getValue().getValue(), new WorkflowContext(transientVars, args, ps).toString(), scriptManager);
                    expression.addVariable("transientVars", transientVars);
                    expression.addIssueVariable("issue", issue);
                    expression.addIssueVariable("originalIssue", getOriginalIssue(transientVars));

                    Object res;
                    if (fieldActionEntry.getValue().getAction().equals("template")) {
                        res = expression.evalTemplate();
                    } else {
                        res = expression.eval();
                    }

                    FieldValueHolder fvh = fieldValueService.createFieldValueHolderFomGroovyResult(res, fieldActionEntry.getKey());

                    fieldValueService.setFieldValue(issue, f, fvh, null, changeHolder, false, false);
                }
            }

            // Deferred values are saved as the run-as user only when there were any, using the
            // change items gathered above.
            if (!fieldsToSetAfterCreation.isEmpty()) {
                updateIssue(issue, changeHolder.getChangeItems(), runAsUser, false, false);
            }

            issueManager.getIssueObject(issue.getId());

            // Only the first valid candidate is executed; any later lines are ignored.
            break; // we found a valid transition, so we can exit the loop
        }
        // Also thrown when every candidate exists but is not valid for the run-as user, since
        // those are skipped like unknown ones.
        if(!foundTransition)
            throw new WorkflowException("None of the specified transitions exists for this issue.");
    }



}
