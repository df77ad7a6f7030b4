// Stand-in for Jira Server (the plug-in's host): boots the in-memory host with the plug-in loaded from its
// descriptor, and is the facade that scripts and tests use to act on it as users and admins would.
package jira.standin;

import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.component.ComponentAccessor;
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
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.googlecode.jsu.util.FieldCollectionsUtils;
import com.googlecode.jsu.util.WorkflowUtils;

import java.lang.reflect.Method;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.codehaus.jackson.map.ObjectMapper;
import org.w3c.dom.Element;

public class Host implements AutoCloseable {
    public static final String PLUGIN_KEY = "com.fenvedex.jmwe.jira-misc-workflow-extensions";
    private static final ObjectMapper JSON = new ObjectMapper();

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
    public final Renderers renderers = new Renderers(fields);
    public final Locales locales = new Locales(authContext, users);
    public final FieldCollectionsUtils fieldCollectionsUtils = new FieldCollectionsUtils(fields, fields, renderers);
    public final WorkflowUtils workflowUtils = new WorkflowUtils(fields, fields, fields, constants, projects, projects, fieldCollectionsUtils);
    public final ServiceDesks serviceDesks = new ServiceDesks(users, fields);
    public final Insight insight = new Insight();
    private final RestServer restServer;
    private final HttpClient http = HttpClient.newHttpClient();

    private Host() throws Exception {
        container = new PluginContainer(Host.class.getClassLoader());
        for (Object service : new Object[]{users, authContext, settings, caches, ao, applicationProperties,
                new NoLicence(PLUGIN_KEY)}) {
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
        domain.put("rendererManager", renderers);
        domain.put("timeZoneManager", locales);
        domain.put("fieldCollectionsUtils", fieldCollectionsUtils);
        domain.put("workflowUtils", workflowUtils);
        domain.put("serviceDesks", serviceDesks);
        domain.put("insight", insight);
        domain.forEach(container::addHostComponent);
        container.addHostComponent("pluginAccessor", container);
        ComponentAccessor.initialiseWorker(container);
        container.load("atlassian-plugin.xml");
        List<Class<?>> entities = new ArrayList<>();
        for (Element aoModule : PluginContainer.children(container.getDescriptor(), "ao")) {
            for (Element entity : PluginContainer.children(aoModule, "entity")) {
                entities.add(container.loadClass(entity.getTextContent().trim()));
            }
        }
        ao.migrate(entities.toArray(new Class[0]));
        container.start();
        restServer = new RestServer(container, users, authContext);
        applicationProperties.setText("jira.baseurl", restServer.getBaseUrl());
        applicationProperties.setText("jira.title", "Jira stand-in");
    }

    /** Boots a new host with the plug-in enabled. */
    public static Host boot() throws Exception {
        return new Host();
    }

    @Override
    public void close() {
        restServer.stop();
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

    // ---- REST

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
            return result + (action.getRedirectUrl() != null ? " -> " + action.getRedirectUrl() : "");
        }
    }

    /**
     * Opens a webwork action as the named user, as a browser request for {@code /secure/Alias!command.jspa} would:
     * the parameters go to the action's setters, then the command runs (execute() when none is named).
     */
    public ActionResult action(String userName, String aliasAndCommand, Map<String, ?> params) throws Exception {
        String alias = aliasAndCommand.contains("!") ? aliasAndCommand.substring(0, aliasAndCommand.indexOf('!')) : aliasAndCommand;
        String command = aliasAndCommand.contains("!") ? aliasAndCommand.substring(aliasAndCommand.indexOf('!') + 1) : null;
        ApplicationUser previous = authContext.getLoggedInUser();
        authContext.setLoggedInUser(userName == null ? null : user(userName));
        try {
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
}
