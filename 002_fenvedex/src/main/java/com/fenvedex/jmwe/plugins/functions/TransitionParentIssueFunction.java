/*
 * Moves the current issue's parent through the first usable transition from a configured list,
 * optionally setting fields on the parent and adding a comment to it. executeFunction reads its
 * options from args and loads the parent. It checks the optional condition, then tries each listed
 * transition in order until one is valid for the run-as user. Fields that IssueInputParameters can
 * carry go in with the transition itself. The remaining fields are written to the transitioned
 * parent afterwards through FieldValueService and saved with updateIssue. The logged-in user is
 * switched to the run-as user for validation and the transition, then switched back.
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
import com.atlassian.jira.issue.util.DefaultIssueChangeHolder;
import com.atlassian.jira.issue.util.IssueUpdater;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.BuildUtilsInfo;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.workflow.IssueWorkflowManager;
import com.atlassian.jira.workflow.TransitionOptions;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.googlecode.jsu.util.ErrorCollectionUtils;
import com.googlecode.jsu.util.FieldCollectionsUtils;
import com.googlecode.jsu.util.WorkflowUtils;
import com.fenvedex.groovy.GroovyExpression;
import com.fenvedex.groovy.ScriptManager;
import com.fenvedex.jmwe.PreferencesService;
import com.fenvedex.jmwe.logging.LogManagerFactory;
import com.fenvedex.jmwe.logging.models.ExecutionLocation;
import com.fenvedex.jmwe.logging.services.ExecutionLogsService;
import com.fenvedex.jmwe.plugins.GenericUserService;
import com.fenvedex.jmwe.plugins.WorkflowContext;
import com.fenvedex.jmwe.plugins.functions.WorkflowCreateIssueFunction.FieldAction;
import com.fenvedex.jmwe.plugins.functions.WorkflowCreateIssueFunction.FieldsToSet;
import com.fenvedex.workflow.utils.FieldValueHolder;
import com.fenvedex.workflow.utils.FieldValueService;
import com.fenvedex.workflow.utils.MyIssueChangeHolder;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.WorkflowException;
import com.opensymphony.workflow.loader.ActionDescriptor;

import java.io.IOException;
import java.util.Collection;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TransitionParentIssueFunction extends AbstractPreserveChangesPostFunction {
    private Logger log = LoggerFactory.getLogger(TransitionParentIssueFunction.class);
    /**
     * Key of the option holding the transitions, one per line, as action ids or names. When
     * transitionType is "expression", the option holds a Groovy script instead.
     */
    public static final String TRANSITION = "transition";
    private final IssueWorkflowManager issueWorkflowManager;
    private final UserManager userManager;
    private final IssueService issueService;
    private final JiraAuthenticationContext authenticationContext;
    private final FieldCollectionsUtils fieldCollectionsUtils;
    private final FieldValueService fieldValueService;
    private final FieldManager fieldManager;
    private final GenericUserService genericUserService;

    /**
     * Services shared with the base class are passed to super; the rest are kept for
     * executeFunction.
     */
    public TransitionParentIssueFunction(final PluginLicenseManager pluginLicenseManager, final IssueUpdater issueUpdater, final IssueManager issueManager
            , final BuildUtilsInfo buildUtilsInfo, final IssueIndexManager indexManager
            , WorkflowUtils workflowUtils, final IssueWorkflowManager workflowService, final UserManager userManager
            , final PreferencesService preferencesService, ScriptManager scriptManager, final IssueService issueService
            , final JiraAuthenticationContext authenticationContext, final FieldCollectionsUtils fieldCollectionsUtils
            , final FieldValueService fieldValueService, final FieldManager fieldManager, final LogManagerFactory logManagerFactory
            , final GenericUserService genericUserService, ExecutionLogsService executionLogsService) {
        super(pluginLicenseManager, issueUpdater, issueManager, buildUtilsInfo
                , indexManager, workflowUtils, executionLogsService, preferencesService, scriptManager, logManagerFactory);

        this.issueWorkflowManager = workflowService;
        this.userManager = userManager;
        this.issueService = issueService;
        this.authenticationContext = authenticationContext;
        this.fieldCollectionsUtils = fieldCollectionsUtils;
        this.fieldValueService = fieldValueService;
        this.fieldManager = fieldManager;
        this.genericUserService = genericUserService;
    }

    @Override
    public void executeFunction(Map<String, Object> transientVars, Map<String, String> args, PropertySet ps, MyIssueChangeHolder holder) throws WorkflowException {
        MutableIssue issue = getIssue(transientVars);
        // Only the text options (transition, fieldsToSet, comment) go through decodeTemplate; the
        // flag and restriction options are read raw.
        String transitionNames = Utils.decodeTemplate(args.get(TRANSITION));
        String transitionType = args.get("transitionType");
        String fieldsToSetJSON = Utils.decodeTemplate(args.get("fieldsToSet"));
        FieldsToSet fieldsToSet;
        // A missing or empty fieldsToSet gives an empty map, so both field loops below do nothing.
        // Malformed JSON ends the function with an IllegalArgumentException that includes the raw
        // text.
        if(StringUtils.isEmpty(fieldsToSetJSON))
            fieldsToSet = new FieldsToSet();
        else
            try {
                fieldsToSet = new ObjectMapper().readValue(fieldsToSetJSON, FieldsToSet.class);
            } catch (IOException e) {
                throw new IllegalArgumentException("Invalid fields to set option: " + fieldsToSetJSON, e);
            }
        String commentType = args.get("commentType");
        String commentStringOrScript = Utils.decodeTemplate(args.get("comment"));
        String restrictToGroup = args.get("restrictToGroup");
        // A blank group counts as no group, so the role restriction, or none, applies to the
        // comment instead.
        if (StringUtils.isBlank(restrictToGroup))
            restrictToGroup = null;

        String restrictToRoleIDStr = args.get("restrictToProjectRole");
        Long restrictToRoleID = null;
        // A non-numeric role id makes Long.parseLong throw NumberFormatException before any work
        // on the parent.
        if (StringUtils.isNotBlank(restrictToRoleIDStr))
            restrictToRoleID = Long.parseLong(restrictToRoleIDStr);

        // When getParentObject returns null, the function does nothing, not even the condition
        // check.
        MutableIssue parentIssue = (MutableIssue) issue.getParentObject();
        if (parentIssue != null) {
            // Re-reads the parent through IssueManager by key instead of using the object reached
            // from the child.
            parentIssue = issueManager.getIssueObject(parentIssue.getKey());

            // Effectively final copy, needed because the lambda below captures it.
            MutableIssue finalParentIssue = parentIssue;
            // The condition script gets parentIssue on top of the base class variables; a false
            // result skips everything that follows.
            if (! checkConditionalExecution(transientVars, args, ps, x -> x.addIssueVariable("parentIssue", finalParentIssue).evalAsBoolean()))
                return;

            // In expression mode, the script result replaces the transition list. A Collection is
            // joined with newlines, and any other value uses its toString. For example, a result
            // of ["Close", 31] becomes "Close\n31".
            if("expression".equals(transitionType)) {
                logManager.pushLocationContext(new ExecutionLocation.GroovyScript("Transition names"));
                GroovyExpression expression = new GroovyExpression(transitionNames,
                        new WorkflowContext(transientVars, args, ps).toString(), scriptManager);
                expression.addVariable("transientVars", transientVars);
                expression.addIssueVariable("issue", issue);
                expression.addIssueVariable("originalIssue", getOriginalIssue(transientVars));
                expression.addIssueVariable("parentIssue", parentIssue);
                Object eval = expression.eval();
                logManager.popLocationContext();
                if (eval instanceof Collection)
                    transitionNames = StringUtils.join((Collection) eval, "\n");
                else
                    transitionNames = eval.toString();
            }

            // Captured before any user switch, so it can be restored later and offered to field
            // scripts as currentUser.
            ApplicationUser oldUser = authenticationContext.getLoggedInUser();
            boolean foundTransition = false;
            // Lines are split on LF or CRLF. Each line is looked up as an action id first; a
            // NumberFormatException makes it fall back to a lookup by name. So "31" finds action
            // 31 and "Close" is matched by name.
            for (String transitionName : transitionNames.split("\r?\n")) {
                ActionDescriptor transition;
                try {
                    transition = Utils.transitionFromId(parentIssue, transitionName);
                } catch (NumberFormatException e) {
                    transition = Utils.transitionFromName(parentIssue, transitionName);
                }
                // A line matching no transition is skipped without logging; foundTransition only
                // records whether any line matched at all.
                if (transition != null) {
                    foundTransition = true;
                    // The run-as user is resolved from the caller and the current issue, not from
                    // the parent.
                    ApplicationUser runAsUser = genericUserService.getRunAsUser(transientVars, args, ps, getCallerUser(transientVars, args), getIssue(transientVars));

                    TransitionOptions.Builder transitionOptionsBuilder = new TransitionOptions.Builder();
                    // The transition is marked automatic unless triggerEvent is "yes", compared
                    // without case. Each skip flag takes effect only when its value is "yes".
                    if (!"yes".equalsIgnoreCase(args.get("triggerEvent")))
                        transitionOptionsBuilder.setAutomaticTransition();
                    if ("yes".equalsIgnoreCase(args.get("skipConditions")))
                        transitionOptionsBuilder.skipConditions();
                    if ("yes".equalsIgnoreCase(args.get("skipValidators")))
                        transitionOptionsBuilder.skipValidators();
                    if ("yes".equalsIgnoreCase(args.get("skipPermissions")))
                        transitionOptionsBuilder.skipPermissions();

                    TransitionOptions transitionOptions = transitionOptionsBuilder.build();

                    // The switch happens before isValidAction, so the validity check, the field
                    // and comment scripts, validation and the transition all run as runAsUser. The
                    // finally block, or the else branch, restores oldUser.
                    authenticationContext.setLoggedInUser(runAsUser);
                    // When the action is not valid for this user, the user is restored, an info
                    // line is logged and the next line is tried. Later lines therefore act as
                    // fallbacks.
                    if (issueWorkflowManager.isValidAction(parentIssue, transition.getId(), transitionOptions, runAsUser)) {
                        IssueInputParameters issueInputParameters = issueService.newIssueInputParameters();
                        // Skipping the screen check lets fields that are not on the transition
                        // screen be set. Retaining existing values leaves fields that are not
                        // mentioned unchanged.
                        issueInputParameters.setSkipScreenCheck(true);
                        issueInputParameters.setRetainExistingValuesWhenParameterNotProvided(true, true);

                        // Holds the fields that cannot travel as input parameters; they are
                        // applied to the parent after the transition.
                        FieldsToSet fieldsToSetAfterCreation = new FieldsToSet();

                        IssueService.IssueResult issueResult;
                        try {
                            for (Map.Entry<String, FieldAction> fieldActionEntry : fieldsToSet.entrySet()) {
                                // Fields listed by getNonIssueInputParamFields are deferred,
                                // whatever their action is.
                                if (fieldCollectionsUtils.getNonIssueInputParamFields().contains(fieldActionEntry.getKey())) {
                                    fieldsToSetAfterCreation.put(fieldActionEntry.getKey(), fieldActionEntry.getValue());
                                    continue;
                                }

                                // "copy" reads the value from the current issue, and "set" uses
                                // the configured text as is. Any other action is treated as
                                // Groovy: "template" runs evalTemplate, and anything else runs
                                // eval.
                                if (fieldActionEntry.getValue().getAction().equals("copy")) {
                                    FieldValueHolder fvh = fieldValueService.createFieldValueHolder(issue, fieldActionEntry.getKey(), true);
                                    fieldValueService.addValueToIssueInputParameters(issueInputParameters, fieldActionEntry.getKey(), fvh, parentIssue, false);
                                } else if (fieldActionEntry.getValue().getAction().equals("set")) {
                                    // prepare field set
                                    FieldValueHolder fvh = new FieldValueHolder(fieldActionEntry.getValue().getValue());
                                    fieldValueService.addValueToIssueInputParameters(issueInputParameters, fieldActionEntry.getKey(), fvh, parentIssue, false);
                                } else {
                                    logManager.pushLocationContext(new ExecutionLocation.GroovyScript("Field value for: " + fieldActionEntry.getKey()));
                                    GroovyExpression expression = new GroovyExpression(fieldActionEntry.getValue().getValue(),
                                            new WorkflowContext(transientVars, args, ps).toString(), scriptManager);
                                    expression.addVariable("transientVars", transientVars);
                                    // currentUser is the user from before the switch, not
                                    // runAsUser.
                                    expression.addVariable("currentUser", oldUser);
                                    expression.addIssueVariable("issue", issue);
                                    expression.addIssueVariable("parentIssue", parentIssue);
                                    expression.addIssueVariable("originalIssue", getOriginalIssue(transientVars));
                                    Object res;
                                    if (fieldActionEntry.getValue().getAction().equals("template"))
                                        res = expression.evalTemplate();
                                    else
                                        res = expression.eval();

                                    logManager.popLocationContext();
                                    // Turns the raw script result into a holder that fits the
                                    // target field before it is added to the input parameters.
                                    FieldValueHolder fvh = fieldValueService.createFieldValueHolderFomGroovyResult(res, fieldActionEntry.getKey());
                                    fieldValueService.addValueToIssueInputParameters(issueInputParameters, fieldActionEntry.getKey(), fvh, parentIssue, false);
                                }
                            }
                            if (StringUtils.isNotBlank(commentStringOrScript)) {
                                String commentString;
                                // Here parentIssue is bound with addVariable rather than
                                // addIssueVariable, unlike in the other scripts.
                                if ("expression".equals(commentType) || "template".equals(commentType)) {
                                    logManager.pushLocationContext(new ExecutionLocation.GroovyScript("Comment"));
                                    GroovyExpression expression = new GroovyExpression(commentStringOrScript,
                                            new WorkflowContext(transientVars, args, ps).toString(), scriptManager);
                                    expression.addVariable("transientVars", transientVars);
                                    expression.addIssueVariable("issue", issue);
                                    expression.addIssueVariable("originalIssue", getOriginalIssue(transientVars));
                                    expression.addVariable("parentIssue", parentIssue);
                                    if ("template".equals(commentType)) {
                                        commentString = expression.evalTemplate();
                                    } else {
                                        // A null script result stays null, so no comment is added
                                        // instead of the text "null".
                                        commentString = Objects.toString(expression.eval(), null);
                                    }
                                    logManager.popLocationContext();
                                } else {
                                    commentString = commentStringOrScript;
                                }

                                // The comment is trimmed, and a whitespace-only result adds
                                // nothing. If both a group and a role are configured, the group
                                // restriction is used.
                                if (commentString != null) {
                                    commentString = commentString.trim();
                                    if (StringUtils.isNotBlank(commentString)) {
                                        if (restrictToGroup != null)
                                            issueInputParameters.setComment(commentString, restrictToGroup);
                                        else if (restrictToRoleID != null)
                                            issueInputParameters.setComment(commentString, restrictToRoleID);
                                        else
                                            issueInputParameters.setComment(commentString);
                                    }
                                }
                            }

                            // Validation uses the same TransitionOptions as isValidAction,
                            // together with the field and comment input. Any errors are thrown as
                            // IllegalArgumentException after the finally block restores the user.
                            IssueService.TransitionValidationResult transitionValidationResult = issueService.validateTransition(runAsUser, parentIssue.getId(), transition.getId(), issueInputParameters, transitionOptions);

                            if (!transitionValidationResult.isValid()) {
                                ErrorCollection errorCollection = transitionValidationResult.getErrorCollection();
                                String errMsg = ErrorCollectionUtils.buildErrorMessage(errorCollection, "Field validation error(s) while triggering transition [" + transitionName + "] on issue " + parentIssue.getKey());
                                throw new IllegalArgumentException(errMsg);
                            }

                            // Transition the issue.
                            issueResult = issueService.transition(runAsUser, transitionValidationResult);
                        } finally {
                            //Set logged In User back
                            authenticationContext.setLoggedInUser(oldUser);
                        }

                        // Errors from the transition itself are also thrown; by this point the
                        // logged-in user has already been restored.
                        if (!issueResult.isValid()) {
                            ErrorCollection errorCollection = issueResult.getErrorCollection();
                            String errMsg = ErrorCollectionUtils.buildErrorMessage(errorCollection, "Field validation error(s) while triggering transition [" + transitionName + "] on issue " + parentIssue.getKey());
                            throw new IllegalArgumentException(errMsg);
                        }

                        // Gathers the change items from the deferred field writes, so that one
                        // updateIssue call can save them all.
                        DefaultIssueChangeHolder changeHolder = new DefaultIssueChangeHolder();

                        // Deferred writes go to issueResult.getIssue(), the parent after the
                        // transition, with the same copy, set and script choices as before. Here a
                        // field script gets no currentUser and no log location.
                        for (Map.Entry<String, FieldAction> fieldActionEntry : fieldsToSetAfterCreation.entrySet()) {
                            final Field f = fieldManager.getField(fieldActionEntry.getKey());

                            if (fieldActionEntry.getValue().getAction().equals("copy")) {
                                FieldValueHolder fvh = fieldValueService.createFieldValueHolder(issue, fieldActionEntry.getKey(), true);
                                fieldValueService.setFieldValue(issueResult.getIssue(), f, fvh, null, changeHolder, false, false, runAsUser, false);
                            } else if (fieldActionEntry.getValue().getAction().equals("set")) {
                                // prepare field set
                                FieldValueHolder fvh = new FieldValueHolder(fieldActionEntry.getValue().getValue());
                                fieldValueService.setFieldValue(issueResult.getIssue(), f, fvh, null, changeHolder, false, false, runAsUser, true);
                            } else {
                                GroovyExpression expression = new GroovyExpression(fieldActionEntry.getValue().getValue(),
                                        new WorkflowContext(transientVars, args, ps).toString(), scriptManager);
                                expression.addVariable("transientVars", transientVars);
                                expression.addIssueVariable("issue", issue);
                                expression.addIssueVariable("parentIssue", parentIssue);
                                expression.addIssueVariable("originalIssue", getOriginalIssue(transientVars));
                                Object res;
                                if (fieldActionEntry.getValue().getAction().equals("template"))
                                    res = expression.evalTemplate();
                                else
                                    res = expression.eval();

                                FieldValueHolder fvh = fieldValueService.createFieldValueHolderFomGroovyResult(res, fieldActionEntry.getKey());
                                fieldValueService.setFieldValue(issueResult.getIssue(), f, fvh, null, changeHolder, false, false, runAsUser, true);
                            }
                        }

                        // The parent is saved again as runAsUser only when deferred fields exist.
                        if (!fieldsToSetAfterCreation.isEmpty())
                            updateIssue(issueResult.getIssue(), changeHolder.getChangeItems(), runAsUser, false, false);

                        // Re-reads the current issue. If its stored updated time is later than the
                        // in-memory one, it was saved while the parent was handled, and those
                        // changes are copied into the in-memory issue.
                        Issue updatedIssue = issueManager.getIssueObject(issue.getId());
                        if (updatedIssue != null && updatedIssue.getUpdated().getTime() > issue.getUpdated().getTime()) {
                            // Carry changes stored meanwhile for the current issue over into it
                            updateIssueFromOtherIssue(issue, updatedIssue);
                        }
                        // Stops after the first transition that succeeds; the remaining lines are
                        // never tried.
                        return;
                    }
                    else {
                        authenticationContext.setLoggedInUser(oldUser);
                    }
                    log.info("Transition "+transitionName+" is not valid on issue "+parentIssue.getKey()+" for user "+runAsUser+". Skipping.");
                }
            }
            // The warning appears only when no line matched a transition. Lines that matched but
            // were not valid produce only the info messages above.
            if (!foundTransition)
                log.warn("None of the specified transitions exists for the parent issue.");
        }
    }

}
