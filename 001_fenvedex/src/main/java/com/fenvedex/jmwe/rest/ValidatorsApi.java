package com.fenvedex.jmwe.rest;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.workflow.JiraWorkflow;
import com.atlassian.jira.workflow.WorkflowManager;
import com.fenvedex.jmwe.plugins.validators.CommentRequiredValidator;
import com.fenvedex.jmwe.plugins.validators.FieldChangedValidator;
import com.fenvedex.jmwe.plugins.validators.FieldRequiredValidator;
import com.opensymphony.workflow.loader.ActionDescriptor;
import com.opensymphony.workflow.loader.ValidatorDescriptor;

import java.util.Arrays;
import java.util.HashSet;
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

/**
 * REST API for dealing with validators.
 */
@Path("/validators")
@Consumes(value = MediaType.APPLICATION_JSON)
@Produces(value = MediaType.APPLICATION_JSON)
public class ValidatorsApi {
    private final WorkflowManager workflowManager;
    private final GlobalPermissionManager globalPermissionManager;
    private final IssueManager issueManager;

    public ValidatorsApi(WorkflowManager workflowManager, GlobalPermissionManager globalPermissionManager, IssueManager issueManager) {
        this.workflowManager = workflowManager;
        this.globalPermissionManager = globalPermissionManager;
        this.issueManager = issueManager;
    }

    /**
     * Gets a list of field IDs required by workflow validation rules.
     *
     * Two mechanisms supported:
     * <ol>
     * <li>Get workflow starting point from issue ID and transition ID (most useful for transition dialog).</li>
     * <li>Get workflow starting point from project/issue type (most useful when creating new issue -- but may not return all fields).</li>
     * </ol>
     *
     * <b>NOTE:</b> Only the field required, field changed and comment required validators are recognised;
     * fields required by any other validator are not returned.
     */
    @GET
    @Path("/required-fields")
    public Response getRequiredFields(@QueryParam("issueId") Long issueId,
                                      @QueryParam("transitionId") Integer transitionId,
                                      @QueryParam("projectId") Long projectId,
                                      @QueryParam("issueTypeId") Long issueTypeId) {
        final ActionDescriptor actionDescriptor;
        // Issue and transition take precedence. When all four parameters are given, the project
        // and issue type pair is ignored.
        if (issueId != null && transitionId != null) {
            final Issue issue = issueManager.getIssueObject(issueId);
            // An unknown issue ID gives 400, not 404.
            if (issue == null)
                return Response.status(Response.Status.BAD_REQUEST).build();

            final JiraWorkflow jiraWorkflow = workflowManager.getWorkflow(issue);
            // A transition ID that this workflow does not define is caught by the null check
            // below.
            actionDescriptor = jiraWorkflow.getDescriptor().getAction(transitionId);

        } else if (projectId != null && issueTypeId != null) {
            // The workflow lookup takes the issue type ID as a string.
            final JiraWorkflow jiraWorkflow = workflowManager.getWorkflow(projectId, issueTypeId.toString());
            if (jiraWorkflow == null)
                return Response.status(Response.Status.BAD_REQUEST).build();

            // Use the first (0) initial action -- this is the CREATE transition.
            actionDescriptor = (ActionDescriptor) jiraWorkflow.getDescriptor().getInitialActions().get(0);

        } else
            return Response.status(Response.Status.BAD_REQUEST).build();

        // Both branches reach this check. It covers a transition ID the workflow lacks.
        if (actionDescriptor == null)
            return Response.status(Response.Status.BAD_REQUEST).build();

        // This is a set, so a field named by several validators is returned once. The order of the
        // result is not defined.
        final Set<String> fieldIds = new HashSet<String>();
        for (ValidatorDescriptor validator : actionDescriptor.getValidators()) {
            @SuppressWarnings("unchecked")
            final Map<String, Object> args = validator.getArgs();
            // FieldRequiredValidator and FieldChangedValidator both return a list of fields.
            // Conditional validators are skipped.
            if ((FieldRequiredValidator.class.getName().equals(args.get("class.name")) ||
                    FieldChangedValidator.class.getName().equals(args.get("class.name")))
                    && !"yes".equals(args.get("conditionalValidation"))) {
                // A non-blank hidFieldsList wins over fieldKey. Otherwise fieldKey holds the
                // comma-separated list.
                final String hidFieldsList = (String) args.get("hidFieldsList");
                String fieldList;
                if (StringUtils.isBlank(hidFieldsList))
                    fieldList = (String) args.get("fieldKey");
                else {
                    // hidFieldsList separates field IDs with "@@"
                    fieldList = hidFieldsList.replaceAll("@@", ",");
                    // A trailing "@@" leaves one trailing comma, e.g. "summary@@duedate@@" becomes
                    // "summary,duedate," and then "summary,duedate".
                    if (fieldList.endsWith(","))
                        fieldList = fieldList.substring(0, fieldList.length() - 1);
                }
                fieldIds.addAll(Arrays.asList(fieldList.split(",")));
            }
            // CommentRequiredValidator only ever requires a single field.
            if (CommentRequiredValidator.class.getName().equals(args.get("class.name")))
                fieldIds.add("comment");
        }

        // The set is returned as an array so that it is written out as a JSON array of field ID
        // strings.
        return Response.ok(fieldIds.toArray()).build();
    }
}
