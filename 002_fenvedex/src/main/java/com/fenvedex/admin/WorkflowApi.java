package com.fenvedex.admin;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.workflow.JiraWorkflow;
import com.atlassian.jira.workflow.WorkflowManager;
import com.opensymphony.workflow.loader.ActionDescriptor;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * REST resource that lists Jira workflows and their transitions for administrators. Every endpoint
 * repeats the same permission check and answers 401 when it fails.
 */
@Path("/workflows")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public class WorkflowApi {

    private final WorkflowManager workflowManager;
    private final GlobalPermissionManager globalPermissionManager;
    private final IssueManager issueManager;

    public WorkflowApi(final WorkflowManager workflowManager,
                       final GlobalPermissionManager globalPermissionManager,
                       final IssueManager issueManager) {
        this.workflowManager = workflowManager;
        this.globalPermissionManager = globalPermissionManager;
        this.issueManager = issueManager;
    }

    @GET
    @Path("")
    public Response getWorkflows() {

        // The user comes from the request's authentication context. An anonymous request yields
        // null and falls through to the 401 response.
        final ApplicationUser currentUser = ComponentAccessor.getJiraAuthenticationContext().getUser();

        // Either global administrator or system administrator is enough. The null test comes
        // first, so hasPermission is never asked about an absent user.
        if (currentUser != null && (
                globalPermissionManager.hasPermission(GlobalPermissionKey.ADMINISTER, currentUser)
                        || globalPermissionManager.hasPermission(GlobalPermissionKey.SYSTEM_ADMIN, currentUser))) {

            // Drafts come back as separate entries next to the workflows they belong to, so a
            // draft and its parent can share the same name.
            final List<JiraWorkflow> workflows = workflowManager.getWorkflowsIncludingDrafts();

            final Workflows response = new Workflows();

            for (final JiraWorkflow workflow : workflows) {
                // The suffix tells the two apart when shown: a draft of "Bug flow" is displayed as
                // "Bug flow (Draft)", while getName() stays "Bug flow".
                String displayName = workflow.getDisplayName();
                if (workflow.isDraftWorkflow()) {
                    displayName += " (Draft)";
                }

                // Entries built here carry no transitions; their transitions field stays null.
                response.addWorkflow(workflow.getName(),
                        displayName,
                        workflow.isDraftWorkflow(),
                        workflow.isActive());
            }

            return Response.ok(response).build();
        }

        return Response.status(Response.Status.UNAUTHORIZED).build();
    }

    @GET
    @Path("/workflow")
    public Response getWorkflow(@QueryParam("workflowName") final String workflowName) {

        final ApplicationUser currentUser = ComponentAccessor.getJiraAuthenticationContext().getUser();

        if (currentUser != null && (
                globalPermissionManager.hasPermission(GlobalPermissionKey.ADMINISTER, currentUser)
                        || globalPermissionManager.hasPermission(GlobalPermissionKey.SYSTEM_ADMIN, currentUser))) {

            final JiraWorkflow workflow = workflowManager.getWorkflow(workflowName);

            // An unknown workflow name answers 404 rather than an empty entry.
            if (workflow == null) {
                return Response.status(Response.Status.NOT_FOUND).build();
            }

            String displayName = workflow.getDisplayName();
            if (workflow.isDraftWorkflow()) {
                displayName += " (Draft)";
            }

            final WorkflowEntry workflowEntry = new WorkflowEntry(workflow.getName(),
                    displayName,
                    workflow.isDraftWorkflow());

            // One entry per workflow action, in the order getAllActions returns them, with the
            // action's name and numeric id.
            List<TransitionEntry> transitions = new ArrayList<>();

            for (ActionDescriptor actionDescriptor : workflow.getAllActions()) {
                transitions.add(new TransitionEntry(actionDescriptor.getName(),
                        actionDescriptor.getId()));
            }

            workflowEntry.setTransitions(transitions);

            return Response.ok(workflowEntry).build();
        }

        return Response.status(Response.Status.UNAUTHORIZED).build();
    }

    @GET
    @Path("/workflow/draft")
    public Response getDraftWorkflow(@QueryParam("workflowName") final String workflowName) {

        final ApplicationUser currentUser = ComponentAccessor.getJiraAuthenticationContext().getUser();

        if (currentUser != null && (
                globalPermissionManager.hasPermission(GlobalPermissionKey.ADMINISTER, currentUser)
                        || globalPermissionManager.hasPermission(GlobalPermissionKey.SYSTEM_ADMIN, currentUser))) {

            // Null when the named workflow has no draft, which also answers 404.
            final JiraWorkflow workflow = workflowManager.getDraftWorkflow(workflowName);

            if (workflow == null) {
                return Response.status(Response.Status.NOT_FOUND).build();
            }

            String displayName = workflow.getDisplayName();
            if (workflow.isDraftWorkflow()) {
                displayName += " (Draft)";
            }

            final WorkflowEntry workflowEntry = new WorkflowEntry(workflow.getName(),
                    displayName,
                    workflow.isDraftWorkflow());

            List<TransitionEntry> transitions = new ArrayList<>();

            // Unlike getWorkflow, this listing leaves one action out, so the two endpoints can
            // return different transition sets for the same workflow.
            for (ActionDescriptor actionDescriptor : workflow.getAllActions()) {

                // Skip the action with id 1.
                if (actionDescriptor.getId() == 1) continue;

                transitions.add(new TransitionEntry(actionDescriptor.getName(),
                        actionDescriptor.getId()));
            }

            workflowEntry.setTransitions(transitions);

            return Response.ok(workflowEntry).build();
        }

        return Response.status(Response.Status.UNAUTHORIZED).build();
    }

    /**
     * Body of the list endpoint. Each workflow lands in exactly one of the three lists.
     */
    @XmlRootElement
    public class Workflows {
        @XmlElement
        private List<WorkflowEntry> activeWorkflows = new ArrayList<>();

        @XmlElement
        private List<WorkflowEntry> draftWorkflows = new ArrayList<>();

        @XmlElement
        private List<WorkflowEntry> inactiveWorkflows = new ArrayList<>();

        /**
         * Draft status is tested first, so a draft goes to draftWorkflows even when isActive is
         * true. Only non-drafts are split into active and inactive.
         */
        public void addWorkflow(String name, String displayName, boolean isDraft, boolean isActive) {
            if (isDraft) {
                draftWorkflows.add(new WorkflowEntry(name, displayName, true));
            } else if (isActive) {
                activeWorkflows.add(new WorkflowEntry(name, displayName, false));
            } else {
                inactiveWorkflows.add(new WorkflowEntry(name, displayName, false));
            }
        }
    }

    /**
     * Shared by the list and single-workflow endpoints. Only the single-workflow endpoints fill
     * transitions.
     */
    @XmlRootElement
    public static class WorkflowEntry {
        @XmlElement
        private String name;

        @XmlElement
        private String displayName;

        @XmlElement
        private Boolean isDraft;

        @XmlElement
        private List<TransitionEntry> transitions;

        public WorkflowEntry(String name, String displayName, boolean isDraft) {
            this.name = name;
            this.displayName = displayName;
            this.isDraft = isDraft;
        }

        public void setTransitions(List<TransitionEntry> list) {
            this.transitions = list;
        }
    }

    /**
     * One transition: its display name and the id of the action it stands for.
     */
    @XmlRootElement
    public class TransitionEntry {
        @XmlElement
        private String name;

        @XmlElement
        private Integer id;

        public TransitionEntry(String name, int id) {
            this.name = name;
            this.id = id;
        }
    }
}
