// Stand-in for Jira Server (the plug-in's host): boots the in-memory host with the plug-in loaded from its
// descriptor, and is the facade that scripts and tests use to act on it as users and admins would.
package jira.standin;

import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.datetime.DateTimeFormatterFactory;
import com.atlassian.jira.event.issue.IssueEvent;
import com.atlassian.jira.exception.CreateException;
import com.atlassian.jira.issue.IssueFieldConstants;
import com.atlassian.jira.issue.IssueInputParameters;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.comments.Comment;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.customfields.option.Options;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.history.ChangeItemBean;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.link.IssueLinkType;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.jira.logging.JiraHomeAppender;
import com.atlassian.jira.mail.Email;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.plugin.workflow.AbstractWorkflowModuleDescriptor;
import com.atlassian.jira.plugin.workflow.AbstractWorkflowPluginFactory;
import com.atlassian.jira.plugin.workflow.WorkflowConditionModuleDescriptor;
import com.atlassian.jira.plugin.workflow.WorkflowFunctionModuleDescriptor;
import com.atlassian.jira.plugin.issuetabpanel.GetActionsRequest;
import com.atlassian.jira.plugin.issuetabpanel.IssueAction;
import com.atlassian.jira.plugin.issuetabpanel.IssueTabPanel3;
import com.atlassian.jira.plugin.issuetabpanel.ShowPanelRequest;
import com.atlassian.jira.plugin.profile.UserFormatManager;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.workflow.JiraWorkflow;
import com.atlassian.jira.workflow.function.issue.GenerateChangeHistoryFunction;
import com.opensymphony.workflow.loader.AbstractDescriptor;
import com.opensymphony.workflow.loader.ActionDescriptor;
import com.opensymphony.workflow.loader.ConditionDescriptor;
import com.opensymphony.workflow.loader.ConditionsDescriptor;
import com.opensymphony.workflow.loader.DescriptorFactory;
import com.opensymphony.workflow.loader.FunctionDescriptor;
import com.opensymphony.workflow.loader.RestrictionDescriptor;
import com.opensymphony.workflow.loader.ValidatorDescriptor;
import webwork.action.ActionContext;
import com.atlassian.jira.plugins.workinghours.api.calendar.Calendar;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.atlassian.servicedesk.api.ServiceDesk;
import com.atlassian.servicedesk.api.organization.CustomerOrganization;
import com.atlassian.servicedesk.api.requesttype.RequestType;
import com.riadalabs.jira.plugins.insight.common.exception.InsightException;
import com.riadalabs.jira.plugins.insight.services.model.ObjectBean;
import com.atlassian.mail.MailFactory;
import com.atlassian.plugin.event.events.PluginEnabledEvent;
import com.atlassian.sal.api.executor.ThreadLocalDelegateExecutorFactory;
import com.atlassian.sal.api.lifecycle.LifecycleAware;
import com.atlassian.scheduler.SchedulerServiceException;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.status.RunDetails;
import com.googlecode.jsu.util.FieldCollectionsUtils;
import com.googlecode.jsu.util.WorkflowUtils;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.codehaus.jackson.map.ObjectMapper;
import org.w3c.dom.Element;

public class Host implements AutoCloseable {
    public static final String PLUGIN_KEY = "com.fenvedex.jmwe.jira-misc-workflow-extensions";
    private static final ObjectMapper JSON = new ObjectMapper();

    /** Jira's home folder: Jira's log file is written under it (log/atlassian-jira.log), from the start. */
    public final File jiraHome = createTempDirectory("jira-home");
    private final JiraHomeAppender jiraLog = startLog(jiraHome);
    public final PluginContainer container;
    public final Users users = new Users();
    public final AuthContext authContext = new AuthContext();
    public final Settings settings = new Settings();
    public final Caches caches = new Caches();
    public final AoStore ao = new AoStore(PLUGIN_KEY);
    public final AppProperties applicationProperties = new AppProperties();
    public final IssueConstants constants = new IssueConstants();
    public final Projects projects = new Projects(users, constants);
    public final Fields fields = new Fields();
    public final Issues issues = new Issues(users, constants, projects, fields);
    public final Links links = new Links(issues);
    public final EntityProperties.Issues issueProperties = new EntityProperties.Issues();
    public final EntityProperties.Projects projectProperties = new EntityProperties.Projects();
    public final EntityProperties.Users userProperties = new EntityProperties.Users();
    public final EntityProperties.Comments commentProperties = new EntityProperties.Comments();
    public final Comments comments = new Comments(issues, commentProperties);
    public final Jql jql = new Jql(issues, authContext);
    public final Permissions permissions = new Permissions(projects);
    public final Notifications notifications = new Notifications(users);

    public final UserPreferences userPreferences = new UserPreferences(applicationProperties);
    public final Scheduler scheduler = new Scheduler();
    public final Mail mail = new Mail("jira@example.com");
    public final Cluster cluster = new Cluster();
    public final Events events = new Events();
    public final EventTypes eventTypes = new EventTypes();
    public final Attachments attachments = new Attachments();
    private final List<ActiveObjectsUpgradeTask> upgradeTasks = new ArrayList<>();
    public final Workflows workflows;
    public final Renderers renderers = new Renderers(fields);
    public final Locales locales = new Locales(authContext, users);
    public final FieldCollectionsUtils fieldCollectionsUtils = new FieldCollectionsUtils(fields, fields, renderers);
    public final WorkflowUtils workflowUtils = new WorkflowUtils(fields, fields, fields, constants, projects, projects, fieldCollectionsUtils);
    public final ServiceDesks serviceDesks = new ServiceDesks(users, fields);
    public final Insight insight = new Insight();
    private final RestServer restServer;
    private final Database database;
    private final ComponentAccessor.Worker previousWorker;
    private final HttpClient http = HttpClient.newHttpClient();

    private Host() throws Exception {
        container = new PluginContainer(Host.class.getClassLoader());
        for (Object service : new Object[]{users, authContext, settings, caches, ao, applicationProperties,
                new NoLicence(PLUGIN_KEY), userPreferences, scheduler, mail, cluster, events, attachments, eventTypes}) {
            container.addHostComponent(service.getClass().getSimpleName(), service);
        }
        Map<String, Object> domain = new LinkedHashMap<>();
        domain.put("constantsManager", constants);
        domain.put("projectManager", projects);
        domain.put("fieldManager", fields);
        domain.put("issueManager", issues);
        domain.put("issueLinkManager", links);
        domain.put("issuePropertyService", issueProperties);
        domain.put("projectPropertyService", projectProperties);
        domain.put("userPropertyService", userProperties);
        domain.put("commentPropertyService", commentProperties);
        domain.put("commentManager", comments);
        domain.put("searchService", jql);
        domain.put("permissionManager", permissions);
        domain.put("notifications", notifications);
        workflows = new Workflows(issues, constants, new WorkflowStore(ao.getDataSource()));
        workflows.setContainer(container);
        issues.workflows = workflows;
        issues.events = events;
        issues.links = links;
        domain.put("workflowManager", workflows);
        domain.put("screens", new Screens(fields));
        domain.put("delegatorInterface", new EntityEngine(ao.getDataSource()));
        domain.put("threadLocalDelegateExecutorFactory", new ThreadLocalDelegateExecutorFactory() { });
        domain.put("rendererManager", renderers);
        domain.put("timeZoneManager", locales);
        domain.put("dateTimeFormatter", new DateTimes(locales));
        domain.put("fieldCollectionsUtils", fieldCollectionsUtils);
        domain.put("workflowUtils", workflowUtils);
        domain.put("serviceDesks", serviceDesks);
        domain.put("insight", insight);
        domain.forEach(container::addHostComponent);
        // Jira's database (the workflow store's tables), date formats, i18n and user formats, for the issue tab panels
        database = container.addHostComponent("databaseConfigurationManager", new Database(ao.getDataSource()));
        container.addHostComponent("dateTimeFormatterFactory", (DateTimeFormatterFactory) () -> new DateTimes(locales));
        container.addHostComponent("i18nHelper", locales.getInstance(Locale.getDefault()));
        container.addHostComponent("userFormatManager", new UserFormatManager() { });
        // as Jira does, every change stored through IssueService / IssueManager is published as an IssueEvent
        issues.addChangeListener((issue, eventTypeId, user, changeGroup, sendMail) -> {
            if (eventTypeId != null) {
                Map<String, Object> params = new HashMap<>();
                params.put("changeGroup", changeGroup);
                events.publish(new IssueEvent(issue, params, user, eventTypeId));
            }
        });

        MailFactory.setServerManager(mail);
        container.addHostComponent("pluginAccessor", container);
        previousWorker = ComponentAccessor.initialiseWorker(container);
        container.load("atlassian-plugin.xml");
        locales.readI18nResources(container);
        List<Class<?>> entities = new ArrayList<>();
        for (Element aoModule : PluginContainer.children(container.getDescriptor(), "ao")) {
            for (Element entity : PluginContainer.children(aoModule, "entity")) {
                entities.add(container.loadClass(entity.getTextContent().trim()));
            }
        }
        for (Element aoModule : PluginContainer.children(container.getDescriptor(), "ao")) {
            for (Element task : PluginContainer.children(aoModule, "upgradeTask")) {
                upgradeTasks.add((ActiveObjectsUpgradeTask) container.create(container.loadClass(task.getTextContent().trim())));
            }
        }
        upgradeActiveObjects();
        ao.migrate(entities.toArray(new Class[0]));
        container.start();
        // as the plug-in system does once the plug-in is enabled and Jira has started
        events.publish(new PluginEnabledEvent(container.getPlugin(PLUGIN_KEY)));
        for (Object component : container.getPluginComponents()) {
            if (component instanceof LifecycleAware) {
                ((LifecycleAware) component).onStart();
            }
        }
        restServer = new RestServer(container, users, authContext);
        applicationProperties.setText("jira.baseurl", restServer.getBaseUrl());
        applicationProperties.setText("jira.title", "Jira stand-in");
    }

    private static File createTempDirectory(String prefix) {
        try {
            return Files.createTempDirectory(prefix).toFile();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static JiraHomeAppender startLog(File jiraHome) {
        System.setProperty("jira.home", jiraHome.getPath()); // where Jira's DefaultJiraHome finds it
        try {
            JiraHomeAppender appender = new JiraHomeAppender(jiraHome);
            Logger.getRootLogger().addAppender(appender);
            Logger.getRootLogger().setLevel(Level.INFO);
            return appender;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Boots a new host with the plug-in enabled. */
    public static Host boot() throws Exception {
        return new Host();
    }

    @Override
    public void close() {
        restServer.stop();
        container.stop();
        // a host booted while another runs (a second Jira) hands the static accessors back to that one
        ComponentAccessor.initialiseWorker(previousWorker);
        database.close();
        Logger.getRootLogger().removeAppender(jiraLog);
        jiraLog.close();
    }

    /** Runs the plug-in's ActiveObjects upgrade tasks that are newer than the stored data model (see AoStore). */
    public void upgradeActiveObjects() {
        ao.upgrade(upgradeTasks);
    }

    // ---- scheduled jobs, mail and Jira's log

    /** Runs every scheduled job that is due at the given time, as Jira's scheduler would by then. */
    public List<JobId> runDueJobs(Date at) {
        return scheduler.runDueJobs(at);
    }

    /** Runs a scheduled job at once, whatever its schedule. */
    public RunDetails runJob(String jobId) throws SchedulerServiceException {
        return scheduler.runJobNow(JobId.of(jobId));
    }

    /** Sends the mail queue, as Jira's mail queue job does, and gives back every message sent so far. */
    public List<Email> mails() {
        mail.sendBuffer();
        return mail.getSentMessages();
    }

    /** Jira's log file, as written so far. */
    public String jiraLog() throws IOException {
        return Files.readString(Path.of(jiraLog.getFile()), StandardCharsets.ISO_8859_1);
    }

    // ---- users and groups

    public ApplicationUser user(String name) {
        ApplicationUser user = users.getUserByName(name);
        return user != null ? user : users.createUser(name, name, name + "@example.com");
    }

    /** A user with Jira's Administer global permission. */
    public ApplicationUser admin(String name) {
        ApplicationUser user = user(name);
        users.addToGroup(user, Users.ADMINISTRATORS);
        return user;
    }

    public void addToGroup(String userName, String group) {
        users.addToGroup(user(userName), group);
    }

    /** Logs a user in on this thread (null logs out). */
    public ApplicationUser loginAs(String name) {
        ApplicationUser user = name == null ? null : user(name);
        authContext.setLoggedInUser(user);
        return user;
    }

    public <T> T component(Class<T> type) {
        return container.getComponent(type);
    }

    // ---- projects, issue constants, fields, link types, roles

    public Project project(String key, String name, String leadName) {
        Project project = projects.getProjectObjByKey(key);
        return project != null ? project : projects.addProject(key, name, leadName == null ? null : user(leadName), null);
    }

    public IssueType issueType(String name, boolean subTask) {
        IssueType type = constants.issueType(name);
        return type != null ? type : constants.addIssueType(name, subTask);
    }

    public Status status(String name) {
        Status status = constants.status(name);
        return status != null ? status : constants.addStatus(name);
    }

    /** A custom field of a type ("textfield", "select", "cascadingselect" ... or a full type key) with options ("A", "A/child"). */
    public CustomField customField(String name, String type, List<String> options) {
        CustomField field = fields.getCustomFieldObjectByName(name);
        return field != null ? field : fields.addCustomField(name, type, options);
    }

    public Version version(String projectKey, String name) {
        Project project = projects.getProjectObjByKey(projectKey);
        Version version = projects.getVersion(project.getId(), name);
        return version != null ? version : projects.createVersion(name, null, null, null, project.getId(), null, false);
    }

    public ProjectComponent component(String projectKey, String name) {
        Project project = projects.getProjectObjByKey(projectKey);
        ProjectComponent component = projects.findByComponentName(project.getId(), name);
        return component != null ? component : projects.create(name, null, null, 0, project.getId());
    }

    public IssueLinkType linkType(String name, String outward, String inward) {
        if (links.getIssueLinkTypesByName(name).isEmpty()) {
            links.createIssueLinkType(name, outward, inward, null);
        }
        return links.getIssueLinkTypesByName(name).iterator().next();
    }

    /** Puts a user in a project role (the role is made when there is none by that name). */
    public void addToRole(String userName, String projectKey, String roleName) {
        ProjectRole role = projects.getProjectRole(roleName) != null ? projects.getProjectRole(roleName) : projects.addRole(roleName);
        projects.addRoleUser(role, projects.getProjectObjByKey(projectKey), user(userName));
    }

    // ---- issues

    /**
     * Creates an issue as the named user, through IssueService as a create screen would. Fields by id or custom field
     * name: project (key), issuetype, priority, resolution, status (names), components and versions (names), users
     * (names), custom options (values, "parent/child" for cascading), dates ("2024-01-31"), anything else as text.
     */
    public MutableIssue createIssue(String userName, Map<String, ?> fieldValues) {
        ApplicationUser user = user(userName);
        Project project = projects.getProjectObjByKey(String.valueOf(fieldValues.get(IssueFieldConstants.PROJECT)));
        if (project == null) {
            throw new IllegalArgumentException("No project " + fieldValues.get(IssueFieldConstants.PROJECT));
        }
        IssueInputParameters params = toParams(project, fieldValues);
        params.setProjectId(project.getId());
        Object parent = fieldValues.get("parent");
        IssueService.CreateValidationResult validation = parent == null ? issues.validateCreate(user, params)
                : issues.validateSubTaskCreate(user, issues.getIssueObject(String.valueOf(parent)).getId(), params);
        if (!validation.isValid()) {
            throw new IllegalArgumentException(validation.getErrorCollection().toString());
        }
        MutableIssue issue = issues.create(user, validation).getIssue();
        if (parent != null) {
            try {
                links.createSubTaskIssueLink(issues.getIssueObject(String.valueOf(parent)), issue, user);
            } catch (CreateException e) {
                throw new IllegalStateException(e);
            }
        }
        return issue(issue.getKey());
    }

    /** Edits an issue's fields as the named user (values as for createIssue; null clears a field). */
    public MutableIssue editIssue(String userName, String issueKey, Map<String, ?> fieldValues) {
        ApplicationUser user = user(userName);
        MutableIssue issue = issue(issueKey);
        IssueService.UpdateValidationResult validation = issues.validateUpdate(user, issue.getId(), toParams(issue.getProjectObject(), fieldValues));
        if (!validation.isValid()) {
            throw new IllegalArgumentException(validation.getErrorCollection().toString());
        }
        issues.update(user, validation);
        return issue(issueKey);
    }

    private IssueInputParameters toParams(Project project, Map<String, ?> fieldValues) {
        IssueInputParameters params = issues.newIssueInputParameters();
        for (Map.Entry<String, ?> entry : fieldValues.entrySet()) {
            String fieldId = entry.getKey();
            if (fieldId.equals(IssueFieldConstants.PROJECT) || fieldId.equals("parent")) {
                continue;
            }
            List<String> values = new ArrayList<>();
            for (Object value : entry.getValue() instanceof Collection ? (Collection<?>) entry.getValue()
                    : entry.getValue() == null ? List.of() : List.of(entry.getValue())) {
                values.add(String.valueOf(value));
            }
            CustomField customField = fields.getCustomFieldObject(fieldId) != null ? fields.getCustomFieldObject(fieldId)
                    : fields.getCustomFieldObjectByName(fieldId);
            if (customField != null) {
                Options options = fields.getOptions(customField.getRelevantConfig(null));
                if (!options.isEmpty()) {
                    List<String> ids = new ArrayList<>();
                    for (String value : values) {
                        String[] levels = value.split("/", 2);
                        Option option = options.getOptionForValue(levels[0], null);
                        ids.add(String.valueOf(option.getOptionId()));
                        if (levels.length > 1) {
                            params.addCustomFieldValue(customField.getId() + ":1",
                                    String.valueOf(options.getOptionForValue(levels[1], option.getOptionId()).getOptionId()));
                        }
                    }
                    values = ids;
                }
                params.addCustomFieldValue(customField.getId(), values.toArray(new String[0]));
                continue;
            }
            switch (fieldId) {
                case IssueFieldConstants.ISSUE_TYPE:
                    values = List.of(constants.issueType(values.get(0)).getId());
                    break;
                case IssueFieldConstants.PRIORITY:
                    values = List.of(constants.priority(values.get(0)).getId());
                    break;
                case IssueFieldConstants.RESOLUTION:
                    values = values.isEmpty() ? values : List.of(constants.resolution(values.get(0)).getId());
                    break;
                case IssueFieldConstants.STATUS:
                    values = List.of(constants.status(values.get(0)).getId());
                    break;
                case IssueFieldConstants.COMPONENTS:
                    values = values.stream().map(name -> String.valueOf(component(project.getKey(), name).getId())).collect(Collectors.toList());
                    break;
                case IssueFieldConstants.FIX_FOR_VERSIONS:
                case IssueFieldConstants.AFFECTED_VERSIONS:
                    values = values.stream().map(name -> String.valueOf(version(project.getKey(), name).getId())).collect(Collectors.toList());
                    break;
                default:
            }
            params.addCustomFieldValue(fieldId, values.toArray(new String[0]));
        }
        return params;
    }

    /** The issue as stored now (null when there is none). */
    public MutableIssue issue(String key) {
        return issues.getIssueObject(key);
    }

    public Comment comment(String userName, String issueKey, String body) {
        return comments.create(issue(issueKey), user(userName), body, true);
    }

    public List<Comment> comments(String issueKey) {
        return comments.getComments(issue(issueKey));
    }

    /** Links two issues as the named user with the link type of that name (outward from the first issue). */
    public void link(String userName, String fromKey, String linkTypeName, String toKey) throws CreateException {
        IssueLinkType type = links.getIssueLinkTypesByName(linkTypeName).iterator().next();
        links.createIssueLink(issue(fromKey).getId(), issue(toKey).getId(), type.getId(), null, user(userName));
    }

    /** The issue's change history, oldest first: every change item of every change group. */
    public List<ChangeItemBean> history(String issueKey) {
        List<ChangeItemBean> items = new ArrayList<>();
        issues.getChangeHistories(issue(issueKey)).forEach(h -> items.addAll(h.getChangeItemBeans()));
        return items;
    }

    // ---- Jira Service Management and Insight

    public ServiceDesk serviceDesk(String projectKey) {
        return serviceDesks.addServiceDesk(projects.getProjectObjByKey(projectKey));
    }

    public RequestType requestType(String projectKey, String key, String name) {
        return serviceDesks.addRequestType(projects.getProjectObjByKey(projectKey), key, name);
    }

    public CustomerOrganization organization(String name, List<String> memberNames) {
        return serviceDesks.addOrganization(name, memberNames.stream().map(this::user).collect(Collectors.toList()));
    }

    /** A working-hours calendar of the project's service desk: working weekdays ("MONDAY" ...) and holidays (date -> recurring). */
    public Calendar calendar(String projectKey, String name, List<String> workingDays, Map<String, Boolean> holidays) {
        return serviceDesks.addCalendar(projects.getProjectObjByKey(projectKey), name, workingDays, holidays);
    }

    /** An Insight object of a new object type with these attributes and values. */
    public ObjectBean insightObject(String keyPrefix, String label, Map<String, Object> attributes) throws InsightException {
        ObjectBean object = insight.addObject(insight.addObjectType(new ArrayList<>(attributes.keySet())), keyPrefix, label);
        for (Map.Entry<String, Object> attribute : attributes.entrySet()) {
            insight.setAttribute(object, attribute.getKey(), attribute.getValue());
        }
        return object;
    }

    // ---- REST

    // ---- workflows

    /**
     * Defines a workflow: one step per status (issues start in the first) and transitions [name, from status or "*",
     * to status], each ending with Jira's system post-functions.
     */
    public JiraWorkflow workflow(String name, List<String> statuses, List<List<String>> transitions) {
        return workflows.createWorkflow(name, statuses, transitions);
    }

    /** Starts the draft of a workflow (a copy an admin edits before publishing it), as the workflow editor does. */
    public JiraWorkflow draftWorkflow(String name) {
        return workflows.createDraftWorkflow(name);
    }

    /** Makes a project's issues use a workflow. */
    public void useWorkflow(String projectKey, String workflowName) {
        workflows.useWorkflow(projects.getProjectObjByKey(projectKey).getId(), workflowName);
    }

    /**
     * Adds a JMWE module (its key in the descriptor) to a workflow transition from the editor's form parameters, the
     * way Jira's workflow editor calls the module's factory: input view, descriptor parameters, then the view. A
     * post-function goes before the "store the issue" system post-function, or last when {@code last} is set.
     * Gives back the module's view as the editor would show it.
     */
    public String addModule(String workflowName, String transitionName, String moduleKey, Map<String, ?> form, boolean last) {
        AbstractWorkflowModuleDescriptor<?> module = (AbstractWorkflowModuleDescriptor<?>) container.getPluginModule(PLUGIN_KEY + ":" + moduleKey);
        if (module == null) {
            throw new IllegalArgumentException("No workflow module " + moduleKey);
        }
        ActionDescriptor action = workflows.getAction(workflowName, transitionName);
        Map<String, Object> formParams = new HashMap<>();
        // what the editor's form sends besides the module's own fields
        formParams.put("correlationId", new String[]{"$correlationId"});
        form.forEach((key, value) -> formParams.put(key, value instanceof String[] ? value
                : value instanceof Collection ? ((Collection<?>) value).stream().map(String::valueOf).toArray(String[]::new)
                : new String[]{String.valueOf(value)}));
        Map<String, String[]> request = new HashMap<>();
        request.put("workflowName", new String[]{workflowName});
        request.put("workflowMode", new String[]{"live"});
        request.put("workflowTransition", new String[]{String.valueOf(action.getId())});
        request.put("pluginModuleKey", new String[]{module.getCompleteKey()});
        ActionContext.setParameters("/secure/admin/workflows/AddWorkflowTransitionFunctionParams.jspa", request);
        module.getHtml(AbstractWorkflowPluginFactory.RESOURCE_INPUT, null);
        AbstractDescriptor added;
        if (module instanceof WorkflowFunctionModuleDescriptor) {
            FunctionDescriptor function = WorkflowEditor.function(module, formParams);
            List<FunctionDescriptor> functions = action.getUnconditionalResult().getPostFunctions();
            int store = 0;
            while (!last && store < functions.size() && !GenerateChangeHistoryFunction.class.getName().equals(functions.get(store).getArgs().get("class.name"))) {
                store++;
            }
            functions.add(last ? functions.size() : store, function);
            function.setParent(action.getUnconditionalResult());
            added = function;
        } else if (module instanceof WorkflowConditionModuleDescriptor) {
            ConditionDescriptor condition = WorkflowEditor.condition(module, formParams);
            if (action.getRestriction() == null) {
                RestrictionDescriptor restriction = DescriptorFactory.getFactory().createRestrictionDescriptor();
                ConditionsDescriptor conditions = DescriptorFactory.getFactory().createConditionsDescriptor();
                conditions.setType("AND");
                restriction.getConditions().add(conditions);
                action.setRestriction(restriction);
            }
            ConditionsDescriptor conditions = (ConditionsDescriptor) action.getRestriction().getConditions().get(0);
            conditions.getConditions().add(condition);
            condition.setParent(conditions);
            added = condition;
        } else {
            ValidatorDescriptor validator = WorkflowEditor.validator(module, formParams);
            action.getValidators().add(validator);
            validator.setParent(action);
            added = validator;
        }
        String view = module.getHtml(AbstractWorkflowPluginFactory.RESOURCE_VIEW, added);
        // the editor's request is over: transitions taken next on this thread do not see its parameters
        ActionContext.setParameters("/secure/admin/workflows/ViewWorkflowTransition.jspa", Map.of());
        ActionContext.setRequest(null);
        return view;
    }

    public String addModule(String workflowName, String transitionName, String moduleKey, Map<String, ?> form) {
        return addModule(workflowName, transitionName, moduleKey, form, false);
    }

    /**
     * The args of the last post-function of that module key on a transition, as the workflow's XML holds them: an
     * admin editing the XML sets them so for a module whose factory takes no input.
     */
    public Map<String, Object> moduleArgs(String workflowName, String transitionName, String moduleKey) {
        Map<String, Object> args = null;
        for (FunctionDescriptor function : (List<FunctionDescriptor>) workflows.getAction(workflowName, transitionName).getUnconditionalResult().getPostFunctions()) {
            args = (PLUGIN_KEY + ":" + moduleKey).equals(function.getArgs().get("full.module.key")) ? function.getArgs() : args;
        }
        return args;
    }

    /** The outcome of taking a transition: the issue afterwards, and the errors that refused it (none when taken). */
    public static class TransitionResult {
        public final MutableIssue issue;
        public final ErrorCollection errors;

        TransitionResult(MutableIssue issue, ErrorCollection errors) {
            this.issue = issue;
            this.errors = errors;
        }

        public boolean isTaken() {
            return !errors.hasAnyErrors();
        }

        @Override
        public String toString() {
            return isTaken() ? "taken: " + issue.getKey() + " is " + issue.getStatus().getName() : "refused: " + errors;
        }
    }

    /** Takes a transition (by name) on an issue as the named user, with a comment and field values, as a transition screen would. */
    public TransitionResult transition(String userName, String issueKey, String transitionName, String comment, Map<String, ?> fieldValues) {
        ApplicationUser user = user(userName);
        MutableIssue issue = issues.getIssueObject(issueKey);
        ActionDescriptor action = workflows.getAvailableActions(issue, user).stream().filter(a -> a.getName().equals(transitionName))
                .findFirst().orElse(null);
        if (action == null) {
            action = workflows.getAction(workflows.getWorkflow(issue).getName(), transitionName);
        }
        IssueInputParameters params = toParams(issue.getProjectObject(), fieldValues == null ? Map.of() : fieldValues);
        if (comment != null) {
            params.setComment(comment);
        }
        ApplicationUser previous = authContext.getLoggedInUser();
        authContext.setLoggedInUser(user);
        try {
            IssueService.TransitionValidationResult validation = issues.validateTransition(user, issue.getId(), action.getId(), params);
            if (!validation.isValid()) {
                return new TransitionResult(issues.getIssueObject(issueKey), validation.getErrorCollection());
            }
            IssueService.IssueResult result = issues.transition(user, validation);
            return new TransitionResult(issues.getIssueObject(issueKey), result.getErrorCollection());
        } finally {
            authContext.setLoggedInUser(previous);
        }
    }

    public TransitionResult transition(String userName, String issueKey, String transitionName) {
        return transition(userName, issueKey, transitionName, null, null);
    }

    /** The names of the transitions a user may take on an issue now. */
    public List<String> availableTransitions(String userName, String issueKey) {
        return workflows.getAvailableActions(issues.getIssueObject(issueKey), user(userName)).stream()
                .map(ActionDescriptor::getName).collect(Collectors.toList());
    }

    public static class RestResponse {
        public final int status;
        public final String body;

        RestResponse(int status, String body) {
            this.status = status;
            this.body = body;
        }

        /** The body parsed as JSON (maps, lists, strings, numbers), or null when empty. */
        public Object getJson() throws Exception {
            return body == null || body.isEmpty() ? null : JSON.readValue(body, Object.class);
        }

        @Override
        public String toString() {
            return status + " " + body;
        }
    }

    /** Sends a JSON request to the plug-in's REST API (path below /rest/jmwe/1) as the named user (null: anonymous). */
    public RestResponse rest(String userName, String method, String path, Object body) throws Exception {
        String json = body == null ? null : body instanceof String ? (String) body : JSON.writeValueAsString(body);
        return send(userName, method, path, "application/json", json);
    }

    /** Posts an HTML form to the plug-in's REST API as the named user. */
    public RestResponse restForm(String userName, String path, Map<String, ?> form) throws Exception {
        String encoded = form.entrySet().stream()
                .map(e -> URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8) + "="
                        + URLEncoder.encode(String.valueOf(e.getValue()), StandardCharsets.UTF_8))
                .collect(Collectors.joining("&"));
        return send(userName, "POST", path, "application/x-www-form-urlencoded", encoded);
    }

    private RestResponse send(String userName, String method, String path, String contentType, String body) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(restServer.getBaseUrl() + RestServer.BASE_PATH + path))
                .header("Accept", "application/json")
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        if (body != null) {
            request.header("Content-Type", contentType);
        }
        if (userName != null) {
            // The user is made here if there is none, and the password sent is the user name
            // itself, whereas Jira checks the password stored for the user.
            user(userName);
            request.header("Authorization", "Basic " + Base64.getEncoder()
                    .encodeToString((userName + ":" + userName).getBytes(StandardCharsets.UTF_8)));
        }
        HttpResponse<String> response = http.send(request.build(), HttpResponse.BodyHandlers.ofString());
        return new RestResponse(response.statusCode(), response.body());
    }

    // ---- webwork actions

    public static class ActionResult {
        public final String result;
        public final JiraWebActionSupport action;

        ActionResult(String result, JiraWebActionSupport action) {
            this.result = result;
            this.action = action;
        }

        @Override
        public String toString() {
            return result + (action != null && action.getRedirectUrl() != null ? " -> " + action.getRedirectUrl() : "");
        }
    }

    /**
     * Opens a webwork action as the named user, as a browser request for {@code /secure/Alias!command.jspa} would:
     * the parameters go to the action's setters, then the command runs (execute() when none is named). As Jira's
     * security filter does, an action declared {@code roles-required="admin"} is refused to a user without the Administer
     * permission: the action is neither created nor run, and the result is "permissionviolation" (Jira's login page).
     */
    public ActionResult action(String userName, String aliasAndCommand, Map<String, ?> params) throws Exception {
        String alias = aliasAndCommand.contains("!") ? aliasAndCommand.substring(0, aliasAndCommand.indexOf('!')) : aliasAndCommand;
        String command = aliasAndCommand.contains("!") ? aliasAndCommand.substring(aliasAndCommand.indexOf('!') + 1) : null;
        if ("admin".equals(container.getActionRolesRequired(alias))
                && !users.hasPermission(GlobalPermissionKey.ADMINISTER, userName == null ? null : user(userName))) {
            return new ActionResult("permissionviolation", null);
        }
        ApplicationUser previous = authContext.getLoggedInUser();
        authContext.setLoggedInUser(userName == null ? null : user(userName));
        try {
            // the request's parameters, as a browser sends them, for the actions that read them from the ActionContext
            Map<String, String[]> request = new HashMap<>();
            (params == null ? Map.<String, Object>of() : params).forEach((key, value) -> request.put(key,
                    value instanceof String[] ? (String[]) value : new String[]{String.valueOf(value)}));
            ActionContext.setParameters("/secure/" + aliasAndCommand + ".jspa", request);
            JiraWebActionSupport action = (JiraWebActionSupport) container.create(container.getActionClass(alias));
            for (Map.Entry<String, ?> param : params == null ? Map.<String, Object>of().entrySet() : params.entrySet()) {
                setParameter(action, param.getKey(), param.getValue());
            }
            String result = command == null ? action.execute()
                    : (String) action.getClass().getMethod("do" + command).invoke(action);
            return new ActionResult(result, action);
        } finally {
            authContext.setLoggedInUser(previous);
        }
    }

    private static void setParameter(Object action, String name, Object value) throws Exception {
        String setter = "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
        for (Method method : action.getClass().getMethods()) {
            if (method.getName().equals(setter) && method.getParameterCount() == 1) {
                Class<?> type = method.getParameterTypes()[0];
                String text = value == null ? null : String.valueOf(value);
                if (type == String.class) {
                    method.invoke(action, text);
                } else if (type == String[].class) {
                    method.invoke(action, (Object) (value instanceof String[] ? (String[]) value : new String[]{text}));
                } else if (type == Long.class || type == long.class) {
                    method.invoke(action, Long.valueOf(text));
                } else if (type == Integer.class || type == int.class) {
                    method.invoke(action, Integer.valueOf(text));
                } else if (type == Boolean.class || type == boolean.class) {
                    method.invoke(action, Boolean.valueOf(text));
                } else {
                    method.invoke(action, value);
                }
                return;
            }
        }
    }

    // ---- issue tab panels and web fragments

    /**
     * Opens an issue tab panel (its module key) on an issue as the named user, as the issue page does: null when the
     * panel says it is not shown, else its actions.
     */
    public List<IssueAction> issueTab(String userName, String issueKey, String tabPanelKey) {
        IssueTabPanel3 panel = container.getIssueTabPanel(tabPanelKey);
        ApplicationUser user = user(userName);
        ApplicationUser previous = authContext.getLoggedInUser();
        authContext.setLoggedInUser(user);
        try {
            MutableIssue issue = issue(issueKey);
            return panel.showPanel(new ShowPanelRequest(issue, user)) ? panel.getActions(new GetActionsRequest(issue, user)) : null;
        } finally {
            authContext.setLoggedInUser(previous);
        }
    }

    /** Whether a web item (its module key) is shown to the named user on a page (its path), as Jira's web fragments decide. */
    public boolean webItemShown(String userName, String webItemKey, String pagePath) {
        ActionContext.setParameters(pagePath, Map.of());
        Map<String, Object> context = new HashMap<>();
        context.put("user", userName == null ? null : user(userName));
        context.put("helper", new JiraHelper());
        return container.getWebItemCondition(webItemKey).shouldDisplay(context);
    }

    // ---- cloud migration

    /** Migrates the apps to a cloud site as Jira's cloud migration assistant does: each app's transfer, with the data it uploaded. */
    public List<CloudMigration.Transfer> migrateToCloud(String cloudUrl) {
        return new CloudMigration(container).migrate("Migration to " + cloudUrl, cloudUrl);
    }

    // ---- Configuration Manager

    /** Makes a Configuration Manager snapshot of the named workflows and every app's global configuration. */
    public ConfigurationManager.Snapshot createSnapshot(List<String> workflowNames) {
        return new ConfigurationManager(this).createSnapshot(workflowNames);
    }

    /** Deploys a Configuration Manager snapshot (made on this Jira or another) on this Jira. */
    public void deploySnapshot(ConfigurationManager.Snapshot snapshot) {
        new ConfigurationManager(this).deploySnapshot(snapshot);
    }
}
