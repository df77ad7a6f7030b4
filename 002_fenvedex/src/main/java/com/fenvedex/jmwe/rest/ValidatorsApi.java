/*
 * Serves a JSON GET endpoint that reports which field ids a workflow transition's validators mark
 * as required. It first resolves one transition descriptor: either a transition of an existing
 * issue's workflow, or the create transition of the workflow for a project and issue type. It then
 * walks that transition's validators. Field-required and field-changed validators contribute their
 * configured field ids, and comment-required validators contribute "comment". A validator with
 * conditional validation contributes only when its showAsterisk flag is "yes" and its optional
 * Groovy script, if non-blank, evaluates true without throwing.
 */
package com.fenvedex.jmwe.rest;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.workflow.JiraWorkflow;
import com.atlassian.jira.workflow.WorkflowManager;
import com.fenvedex.groovy.GroovyExpression;
import com.fenvedex.groovy.ScriptManager;
import com.fenvedex.jmwe.plugins.WorkflowContext;
import com.fenvedex.jmwe.plugins.functions.Utils;
import com.fenvedex.jmwe.plugins.validators.CommentRequiredValidator;
import com.fenvedex.jmwe.plugins.validators.FieldChangedValidator;
import com.fenvedex.jmwe.plugins.validators.FieldRequiredValidator;
import com.opensymphony.workflow.loader.ActionDescriptor;
import com.opensymphony.workflow.loader.ValidatorDescriptor;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/validators")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public class ValidatorsApi {
    private final WorkflowManager workflowManager;
    private final GlobalPermissionManager globalPermissionManager;
    private final IssueManager issueManager;
    /**
     * Handed to every GroovyExpression built for a conditional validation script.
     */
    private final ScriptManager scriptManager;
    private final Logger log = LoggerFactory.getLogger(ValidatorsApi.class);

    public ValidatorsApi(WorkflowManager workflowManager, GlobalPermissionManager globalPermissionManager, IssueManager issueManager, ScriptManager scriptManager) {
        this.workflowManager = workflowManager;
        this.globalPermissionManager = globalPermissionManager;
        this.issueManager = issueManager;
        this.scriptManager = scriptManager;
    }


    /**
     * Returns 400 in three cases: neither parameter pair is complete, the issue or workflow is not
     * found, or no action is resolved. Otherwise it returns 200 with a JSON array of field ids,
     * which may be empty.
     */
    @GET
    @Path("/required-fields")
    public Response getRequiredFields(@QueryParam("issueId") Long issueId, @QueryParam("transitionId") Integer transitionId,
                                      @QueryParam("projectId") Long projectId, @QueryParam("issueTypeId") Long issueTypeId) {
        // Stays null on the create path, so scripts evaluated there see a null issue and
        // originalIssue.
        Issue issue = null;
        ActionDescriptor actionDescriptor;
        JiraWorkflow jiraWorkflow;
        String context;
        // The issue pair takes precedence: when issueId and transitionId are both given, projectId
        // and issueTypeId are ignored.
        if(issueId != null && transitionId != null) {
            issue = issueManager.getIssueObject(issueId);
            if(issue == null) {
                return Response.status(Response.Status.BAD_REQUEST).build();
            }
            jiraWorkflow = workflowManager.getWorkflow(issue);
            actionDescriptor = jiraWorkflow.getDescriptor().getAction(transitionId);
            context = "Workflow: " + jiraWorkflow.getName() + ", Transition ID: " + transitionId;
        } else if(projectId != null && issueTypeId != null) {
            // The issue type id is passed to this WorkflowManager lookup as a string.
            jiraWorkflow = workflowManager.getWorkflow(projectId, issueTypeId.toString());
            if(jiraWorkflow == null) {
                return Response.status(Response.Status.BAD_REQUEST).build();
            }
            // The first of the workflow's initial actions is treated as the create transition.
            actionDescriptor = (ActionDescriptor) jiraWorkflow.getDescriptor().getInitialActions().get(0);
            context = "Workflow: " + jiraWorkflow.getName() + ", Transition: Create";
        } else {
            return Response.status(Response.Status.BAD_REQUEST).build();
        }
        // Covers a transition id that resolved to no action in the issue's workflow.
        if(actionDescriptor == null) {
            return Response.status(Response.Status.BAD_REQUEST).build();
        }
        // A set, so a field required by several validators is listed once; the order of the
        // returned array is unspecified.
        Set<String> fieldIds = new HashSet<>();
        for(ValidatorDescriptor validator : (List<ValidatorDescriptor>) actionDescriptor.getValidators()) {
            Map<String, String> args = validator.getArgs();
            // Validators are recognised by the class.name argument stored in their descriptor, so
            // both field validator classes share this branch.
            if(FieldRequiredValidator.class.getName().equals(args.get("class.name")) || FieldChangedValidator.class.getName().equals(args.get("class.name"))) {
                // Without conditional validation the fields are always counted. With it,
                // showAsterisk must be "yes" or the validator is skipped entirely; a blank script
                // then counts the fields unconditionally.
                if("yes".equals(args.get("conditionalValidation"))) {
                    if(!"yes".equals(args.get("showAsterisk"))) {
                        continue;
                    }
                    String conditionalValidationScript = Utils.decodeTemplate(args.get("conditionalValidationScript"));
                    if (conditionalValidationScript != null && !conditionalValidationScript.trim().isEmpty()) {
                        // No transition is running, so the script gets an empty transientVars map,
                        // shared by the WorkflowContext and the transientVars variable.
                        Map transientVars = Collections.emptyMap();
                        GroovyExpression expression = new GroovyExpression(conditionalValidationScript, new WorkflowContext(transientVars, args, null).toString(), scriptManager);
                        expression.addVariable("transientVars", transientVars);
                        // Both issue variables receive the same issue, since no separate
                        // pre-transition copy exists here.
                        expression.addIssueVariable("issue", issue);
                        expression.addIssueVariable("originalIssue", issue);
                        // A false result or any exception skips this validator; an exception is
                        // logged at error level with the workflow context.
                        try {
                            if (!expression.evalAsBoolean()) {
                                log.info(getClass().getSimpleName() + ": conditional validation script returned false. Not showing asterisk. " + context);
                                continue;
                            }
                        } catch (Exception e) {
                            log.error(getClass().getSimpleName() + ": conditional validation script throw an exception. Not showing asterisk. " + context);
                            continue;
                        }
                    }
                }
                // A non-blank hidFieldsList takes precedence over fieldKey. Example:
                // "summary@@duedate@@" becomes "summary,duedate," and then "summary,duedate",
                // which splits into two ids.
                String hidFieldsList = args.get("hidFieldsList");
                String fieldList;
                if (StringUtils.isBlank(hidFieldsList)) {
                    fieldList = args.get("fieldKey");
                } else {
                    fieldList = hidFieldsList.replaceAll("@@", ",");
                    if (fieldList.endsWith(",")) {
                        fieldList = fieldList.substring(0, fieldList.length() - 1);
                    }
                }
                // Ids are added exactly as split, without trimming.
                fieldIds.addAll(Arrays.asList(fieldList.split(",")));

            } else if (CommentRequiredValidator.class.getName().equals(args.get("class.name"))) {
                // Same conditional gate as the field branch, except both outcomes are logged at
                // info level and without the workflow context.
                if("yes".equals(args.get("conditionalValidation"))) {
                    if(!"yes".equals(args.get("showAsterisk"))) {
                        continue;
                    }
                    String conditionalValidationScript = Utils.decodeTemplate(args.get("conditionalValidationScript"));
                    if(conditionalValidationScript != null && !conditionalValidationScript.trim().isEmpty()) {
                        Map transientVars = Collections.emptyMap();
                        GroovyExpression expression = new GroovyExpression(conditionalValidationScript, new WorkflowContext(transientVars, args, null).toString(), scriptManager);
                        expression.addVariable("transientVars", transientVars);
                        expression.addIssueVariable("issue", issue);
                        expression.addIssueVariable("originalIssue", issue);
                        try {
                            if (!expression.evalAsBoolean()) {
                                log.info(getClass().getSimpleName() + ": conditional validation script returned false. Not showing asterisk.");
                                continue;
                            }
                        } catch (Exception e) {
                            log.info(getClass().getSimpleName() + ": conditional validation script throw an exception. Not showing asterisk.");
                            continue;
                        }
                    }
                }
                // Comment-required validators always report the fixed id "comment".
                fieldIds.add("comment");
            }
        }
        return Response.ok(fieldIds.toArray()).build();
    }
}
