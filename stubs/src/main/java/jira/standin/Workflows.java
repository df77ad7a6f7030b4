// Stand-in for Jira's workflow manager (the plug-in's host): workflows are OSWorkflow descriptors run by the served
// OSWorkflow 2.7.0 engine as Jira runs them; an issue's workflow entry, current and history steps are rows of the
// OS_* tables. Each transition ends with Jira's system post-functions (set status, add comment, store the issue with
// its change history, re-index, fire the event), and the plug-in's modules are added around them.
package jira.standin;

import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueInputParameters;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.SimpleErrorCollection;
import com.atlassian.jira.workflow.IssueWorkflowManager;
import com.atlassian.jira.workflow.JiraWorkflow;
import com.atlassian.jira.workflow.TransitionOptions;
import com.atlassian.jira.workflow.WorkflowManager;
import com.atlassian.jira.workflow.WorkflowTransitionUtil;
import com.atlassian.jira.workflow.WorkflowTransitionUtilFactory;
import com.atlassian.jira.workflow.function.event.FireIssueEventFunction;
import com.atlassian.jira.workflow.function.issue.CreateCommentFunction;
import com.atlassian.jira.workflow.function.issue.GenerateChangeHistoryFunction;
import com.atlassian.jira.workflow.function.issue.IssueCreateFunction;
import com.atlassian.jira.workflow.function.issue.IssueReindexFunction;
import com.atlassian.jira.workflow.function.issue.UpdateIssueStatusFunction;
import com.opensymphony.workflow.FactoryException;
import com.opensymphony.workflow.InvalidInputException;
import com.opensymphony.workflow.StoreException;
import com.opensymphony.workflow.WorkflowException;
import com.opensymphony.workflow.config.Configuration;
import com.opensymphony.workflow.loader.ActionDescriptor;
import com.opensymphony.workflow.loader.DescriptorFactory;
import com.opensymphony.workflow.loader.FunctionDescriptor;
import com.opensymphony.workflow.loader.ResultDescriptor;
import com.opensymphony.workflow.loader.StepDescriptor;
import com.opensymphony.workflow.loader.WorkflowDescriptor;
import com.opensymphony.workflow.loader.WorkflowLoader;

import java.io.ByteArrayInputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

public class Workflows implements WorkflowManager, IssueWorkflowManager, WorkflowTransitionUtilFactory {
    public static final String DEFAULT_WORKFLOW = "jira";
    public static final int CREATE_ACTION = 1;
    /** Where a stored issue keeps its workflow entry id. */
    static final String WORKFLOW_ID = "workflowId";
    /** Transient variable set for a transition taken with TransitionOptions that skip conditions or validators. */
    public static final String SKIP_CONDITIONS = "jira.standin.skipConditions";
    public static final String SKIP_VALIDATORS = "jira.standin.skipValidators";
    /** Input of a validated transition: the field values it sets (which a WorkflowTransitionUtil sets on its issue). */
    static final String FIELD_VALUES = "jira.standin.fieldValues";
    private static final long ISSUE_GENERIC_EVENT = 13L;

    private final Issues issues;
    private final IssueConstants constants;
    private final WorkflowStore store;
    private PluginContainer container;
    private final Map<String, Workflow> workflows = new LinkedHashMap<>();
    private final Map<Long, String> projectWorkflows = new HashMap<>();
    private final Map<String, Workflow> drafts = new LinkedHashMap<>();

    private final Configuration configuration = new Configuration() {
        public boolean isInitialized() { return true; }
        public String getPersistence() { return "JDBC"; }
        public Map getPersistenceArgs() { return new HashMap<>(); }
        public WorkflowDescriptor getWorkflow(String name) throws FactoryException {
            Workflow workflow = workflows.get(name);
            if (workflow == null) {
                throw new FactoryException("Unknown workflow name " + name);
            }
            return workflow.descriptor;
        }
        public String[] getWorkflowNames() { return workflows.keySet().toArray(new String[0]); }
        public com.opensymphony.workflow.spi.WorkflowStore getWorkflowStore() throws StoreException { return store; }
        // The URL is ignored and nothing is read, unlike OSWorkflow's DefaultConfiguration, which
        // loads its workflow factory from that file; workflows come only from the map.
        public void load(URL url) { }
        public boolean removeWorkflow(String name) { return workflows.remove(name) != null; }
        public boolean saveWorkflow(String name, WorkflowDescriptor descriptor, boolean replace) {
            workflows.put(name, new Workflow(name, descriptor));
            return true;
        }
    };

    public Workflows(Issues issues, IssueConstants constants, WorkflowStore store) {
        this.issues = issues;
        this.constants = constants;
        this.store = store;
        createWorkflow(DEFAULT_WORKFLOW, List.of("Open", "In Progress", "Resolved", "Closed", "Reopened"), List.of(
                List.of("Start Progress", "Open", "In Progress"), List.of("Stop Progress", "In Progress", "Open"),
                List.of("Resolve Issue", "*", "Resolved"), List.of("Close Issue", "*", "Closed"),
                List.of("Reopen Issue", "Resolved", "Reopened"), List.of("Reopen Issue", "Closed", "Reopened"),
                List.of("Start Progress", "Reopened", "In Progress")));
    }

    void setContainer(PluginContainer container) {
        this.container = container;
    }

    /** The OSWorkflow engine acting for a user, with this host's workflows and store. */
    public StandinWorkflow engine(ApplicationUser caller) {
        return new StandinWorkflow(caller == null ? null : caller.getKey(), container, configuration);
    }

    // ---- defining workflows

    /**
     * A workflow with one step per status (the first is where issues start) and transitions given as
     * [name, from status or "*" for any step, to status]. Each transition ends with Jira's system post-functions.
     * (OSWorkflow 2.7.0 has no common actions: a transition out of two steps is two actions of the same name.)
     */
    public synchronized JiraWorkflow createWorkflow(String name, List<String> statusNames, List<List<String>> transitions) {
        DescriptorFactory factory = DescriptorFactory.getFactory();
        WorkflowDescriptor descriptor = factory.createWorkflowDescriptor();
        Map<String, StepDescriptor> steps = new LinkedHashMap<>();
        for (String statusName : statusNames) {
            Status status = constants.status(statusName) != null ? constants.status(statusName) : constants.addStatus(statusName);
            StepDescriptor step = factory.createStepDescriptor();
            step.setId(steps.size() + 1);
            step.setName(statusName);
            step.getMetaAttributes().put(JiraWorkflow.STEP_STATUS_KEY, status.getId());
            descriptor.addStep(step);
            steps.put(statusName, step);
        }
        ActionDescriptor create = action(CREATE_ACTION, "Create", steps.values().iterator().next().getId());
        create.getUnconditionalResult().getPostFunctions().clear();
        create.getUnconditionalResult().getPostFunctions().add(systemFunction(IssueCreateFunction.class, null));
        create.getUnconditionalResult().setStatus("open");
        descriptor.addInitialAction(create);
        int nextId = 11;
        for (List<String> transition : transitions) {
            ActionDescriptor action = action(nextId, transition.get(0), steps.get(transition.get(2)).getId());
            nextId += 10;
            if ("*".equals(transition.get(1))) {
                descriptor.addGlobalAction(action);
            } else {
                action.setParent(steps.get(transition.get(1)));
                steps.get(transition.get(1)).getActions().add(action);
            }
        }
        Workflow workflow = new Workflow(name, descriptor);
        workflows.put(name, workflow);
        return workflow;
    }

    private static ActionDescriptor action(int id, String name, int targetStep) {
        DescriptorFactory factory = DescriptorFactory.getFactory();
        ActionDescriptor action = factory.createActionDescriptor();
        action.setId(id);
        action.setName(name);
        ResultDescriptor result = factory.createResultDescriptor();
        result.setStep(targetStep);
        result.setOldStatus("Finished");
        result.setStatus("Underway");
        List<FunctionDescriptor> functions = result.getPostFunctions();
        functions.add(systemFunction(UpdateIssueStatusFunction.class, null));
        functions.add(systemFunction(CreateCommentFunction.class, null));
        functions.add(systemFunction(GenerateChangeHistoryFunction.class, null));
        functions.add(systemFunction(IssueReindexFunction.class, null));
        functions.add(systemFunction(FireIssueEventFunction.class, String.valueOf(ISSUE_GENERIC_EVENT)));
        action.setUnconditionalResult(result);
        return action;
    }

    private static FunctionDescriptor systemFunction(Class<?> type, String eventTypeId) {
        FunctionDescriptor function = DescriptorFactory.getFactory().createFunctionDescriptor();
        function.setType("class");
        function.getArgs().put("class.name", type.getName());
        if (eventTypeId != null) {
            function.getArgs().put("eventTypeId", eventTypeId);
        }
        return function;
    }

    public synchronized void useWorkflow(Long projectId, String workflowName) {
        if (!workflows.containsKey(workflowName)) {
            throw new IllegalArgumentException("No workflow " + workflowName);
        }
        projectWorkflows.put(projectId, workflowName);
    }

    /** The action of a workflow that bears a name (the Create transition is "Create"). */
    public ActionDescriptor getAction(String workflowName, String actionName) {
        return ((Workflow) getWorkflow(workflowName)).getAllActions().stream().filter(a -> a.getName().equals(actionName))
                .findFirst().orElseThrow(() -> new IllegalArgumentException("No transition " + actionName + " in " + workflowName));
    }

    // ---- the issue life cycle

    /** Starts the workflow entry of a newly stored issue: the Create transition, as Jira runs it. */
    void issueCreated(StandinIssue issue, ApplicationUser creator) {
        Workflow workflow = (Workflow) getWorkflow(issue.getProjectId(), issue.getIssueTypeId());
        Status initial = workflow.getLinkedStatusObject(workflow.descriptor.getStep(
                workflow.descriptor.getInitialAction(CREATE_ACTION).getUnconditionalResult().getStep()));
        Map<String, Object> inputs = new HashMap<>();
        inputs.put("issue", issue);
        inputs.put("originalissueobject", null);
        inputs.put("pkey", issue.getProjectObject().getKey());
        try {
            long entryId = engine(creator).initialize(workflow.getName(), CREATE_ACTION, inputs);
            if (issue.getWorkflowId() == null) { // a workflow without "Creates the issue originally"
                issues.setWorkflowEntry(issue, entryId, initial);
            }
        } catch (WorkflowException e) {
            throw new IllegalStateException("Could not start the workflow of " + issue.getKey() + ": " + e.getMessage(), e);
        }
    }

    IssueService.TransitionValidationResult validateTransition(ApplicationUser user, Long issueId, int actionId,
                                                               IssueInputParameters params, TransitionOptions options) {
        MutableIssue issue = issues.getIssueObject(issueId);
        SimpleErrorCollection errors = new SimpleErrorCollection();
        Map<String, Object> inputs = new HashMap<>();
        if (issue == null) {
            errors.addErrorMessage("Issue Does Not Exist: " + issueId);
        } else if (!isValidAction(issue, actionId, options, user)) {
            errors.addErrorMessage("It seems that you have tried to perform a workflow operation (" + actionId
                    + ") that is not valid for the current state of this issue (" + issue.getKey() + ").");
        } else {
            new FieldInput(issues).apply((StandinIssue) issue, params.getActionParameters(), errors);
            inputs.put("comment", params.getCommentValue());
            inputs.put(FIELD_VALUES, params.getActionParameters());
            inputs.put(SKIP_CONDITIONS, options.skipConditions());
            inputs.put(SKIP_VALIDATORS, options.skipValidators());
        }
        return new IssueService.TransitionValidationResult(issue, errors, actionId, inputs);
    }

    IssueService.IssueResult transition(ApplicationUser user, IssueService.TransitionValidationResult validation) {
        if (!validation.isValid()) {
            throw new IllegalStateException("You can not transition an issue with an invalid validation result.");
        }
        MutableIssue issue = validation.getIssue();
        Map<String, Object> inputs = new HashMap<>(validation.getAdditionInputs());
        inputs.put("issue", issue);
        inputs.put("originalissueobject", issues.getIssueObject(issue.getId()));
        inputs.put("pkey", issue.getProjectObject().getKey());
        SimpleErrorCollection errors = new SimpleErrorCollection();
        try {
            engine(user).doAction(issue.getWorkflowId(), validation.getActionId(), inputs);
        } catch (InvalidInputException e) {
            errors.addErrorMessages(e.getGenericErrors());
            ((Map<String, String>) e.getErrors()).forEach(errors::addError);
        } catch (WorkflowException e) {
            Throwable cause = e.getRootCause() != null ? e.getRootCause() : e;
            errors.addErrorMessage(cause.getMessage() != null ? cause.getMessage() : cause.toString());
        }
        return new IssueService.IssueResult(issues.getIssueObject(issue.getId()), errors);
    }

    @Override
    public WorkflowTransitionUtil create() {
        return new TransitionUtil(this, issues);
    }

    // ---- WorkflowManager

    @Override
    public JiraWorkflow getWorkflow(Issue issue) {
        return getWorkflow(issue.getProjectId(), issue.getIssueTypeId());
    }

    @Override
    public synchronized JiraWorkflow getWorkflow(String name) {
        return workflows.get(name);
    }

    @Override
    public synchronized JiraWorkflow getWorkflow(Long projectId, String issueTypeId) {
        // The issue type is ignored here, so a project has one workflow, unlike Jira, whose
        // workflow scheme can give each issue type its own workflow.
        return workflows.get(projectWorkflows.getOrDefault(projectId, DEFAULT_WORKFLOW));
    }

    /** The draft of a workflow (a copy an admin edits before publishing it), or null when it has none. */
    @Override
    public synchronized JiraWorkflow getDraftWorkflow(String parentWorkflowName) {
        return drafts.get(parentWorkflowName);
    }

    /** Starts the draft of a workflow, a copy of its descriptor, as Jira's workflow editor does on "Edit". */
    public synchronized JiraWorkflow createDraftWorkflow(String parentWorkflowName) {
        Workflow draft = new Workflow(parentWorkflowName, fromXml(toXml(getWorkflow(parentWorkflowName).getDescriptor()))) {
            @Override
            public boolean isDraftWorkflow() {
                return true;
            }
        };
        drafts.put(parentWorkflowName, draft);
        return draft;
    }

    /** Adds (or replaces) a workflow made elsewhere, e.g. deployed from a configuration snapshot. */
    public synchronized JiraWorkflow saveWorkflow(String name, WorkflowDescriptor descriptor) {
        Workflow workflow = new Workflow(name, descriptor);
        workflows.put(name, workflow);
        return workflow;
    }

    /** A workflow descriptor as OSWorkflow's XML. */
    public static String toXml(WorkflowDescriptor descriptor) {
        StringWriter xml = new StringWriter();
        PrintWriter out = new PrintWriter(xml);
        out.println(WorkflowDescriptor.XML_HEADER);
        out.println(WorkflowDescriptor.DOCTYPE_DECL);
        descriptor.writeXML(out, 0);
        out.flush();
        return xml.toString();
    }

    public static WorkflowDescriptor fromXml(String xml) {
        try {
            return WorkflowLoader.load(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalArgumentException("Not a workflow: " + e.getMessage(), e);
        }
    }

    @Override
    public synchronized Collection<JiraWorkflow> getWorkflows() {
        return new ArrayList<>(workflows.values());
    }

    @Override
    public synchronized List<JiraWorkflow> getWorkflowsIncludingDrafts() {
        List<JiraWorkflow> all = new ArrayList<>(workflows.values());
        all.addAll(drafts.values());
        return all;
    }

    // ---- IssueWorkflowManager

    @Override
    public Collection<ActionDescriptor> getAvailableActions(Issue issue, ApplicationUser user) {
        WorkflowDescriptor descriptor = getWorkflow(issue).getDescriptor();
        return Arrays.stream(engine(user).getAvailableActions(issue.getWorkflowId(), conditionInputs(issue)))
                .mapToObj(descriptor::getAction).collect(Collectors.toList());
    }

    @Override
    public boolean isValidAction(Issue issue, int action, ApplicationUser user) {
        return isValidAction(issue, action, TransitionOptions.defaults(), user);
    }

    @Override
    public boolean isValidAction(Issue issue, int action, TransitionOptions transitionOptions, ApplicationUser user) {
        if (transitionOptions.skipConditions()) {
            Workflow workflow = (Workflow) getWorkflow(issue);
            StepDescriptor step = workflow.getLinkedStep(issue.getStatus());
            return workflow.actionsOf(step).stream().anyMatch(a -> a.getId() == action);
        }
        return getAvailableActions(issue, user).stream().anyMatch(a -> a.getId() == action);
    }

    private Map<String, Object> conditionInputs(Issue issue) {
        Map<String, Object> inputs = new HashMap<>();
        inputs.put("issue", issue);
        inputs.put("originalissueobject", issue);
        inputs.put("pkey", issue.getProjectObject().getKey());
        return inputs;
    }

    /** One workflow: its OSWorkflow descriptor, whose steps name their Jira status in meta "jira.status.id". */
    public class Workflow implements JiraWorkflow {
        private final String name;
        final WorkflowDescriptor descriptor;

        Workflow(String name, WorkflowDescriptor descriptor) {
            this.name = name;
            this.descriptor = descriptor;
        }

        public String getName() {
            return name;
        }

        public String getDisplayName() {
            return name;
        }

        public WorkflowDescriptor getDescriptor() {
            return descriptor;
        }

        public Collection<ActionDescriptor> getAllActions() {
            Map<Integer, ActionDescriptor> actions = new LinkedHashMap<>();
            List<ActionDescriptor> all = new ArrayList<>(descriptor.getInitialActions());
            all.addAll(descriptor.getGlobalActions());
            for (Object step : descriptor.getSteps()) {
                all.addAll(((StepDescriptor) step).getActions());
            }
            all.forEach(action -> actions.putIfAbsent(action.getId(), action));
            return new ArrayList<>(actions.values());
        }

        List<ActionDescriptor> actionsOf(StepDescriptor step) {
            List<ActionDescriptor> actions = new ArrayList<>(descriptor.getGlobalActions());
            if (step != null) {
                actions.addAll(step.getActions());
            }
            return actions;
        }

        public Status getLinkedStatus(StepDescriptor step) {
            return getLinkedStatusObject(step);
        }

        public Status getLinkedStatusObject(StepDescriptor step) {
            return step == null ? null : constants.getStatus((String) step.getMetaAttributes().get(STEP_STATUS_KEY));
        }

        public List<Status> getLinkedStatusObjects() {
            List<Status> statuses = new ArrayList<>();
            for (Object step : descriptor.getSteps()) {
                statuses.add(getLinkedStatusObject((StepDescriptor) step));
            }
            return statuses;
        }

        public StepDescriptor getLinkedStep(Status status) {
            for (Object step : descriptor.getSteps()) {
                if (status != null && Objects.equals(status.getId(), ((StepDescriptor) step).getMetaAttributes().get(STEP_STATUS_KEY))) {
                    return (StepDescriptor) step;
                }
            }
            return null;
        }

        public Collection<StepDescriptor> getStepsForTransition(ActionDescriptor action) {
            Collection<StepDescriptor> steps = new LinkedHashSet<>();
            for (Object step : descriptor.getSteps()) {
                if (actionsOf((StepDescriptor) step).contains(action)) {
                    steps.add((StepDescriptor) step);
                }
            }
            return steps;
        }

        public boolean isActive() {
            return projectWorkflows.containsValue(name) || DEFAULT_WORKFLOW.equals(name);
        }

        public boolean isDraftWorkflow() {
            return false;
        }
    }
}
