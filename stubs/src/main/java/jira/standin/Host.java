// Stand-in for Jira Server (the plug-in's host): boots the in-memory host with the plug-in loaded from its
// descriptor, and is the facade that scripts and tests use to act on it as users and admins would.
package jira.standin;

import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.logging.JiraHomeAppender;
import com.atlassian.jira.mail.Email;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.atlassian.mail.MailFactory;
import com.atlassian.plugin.event.events.PluginEnabledEvent;
import com.atlassian.sal.api.lifecycle.LifecycleAware;
import com.atlassian.scheduler.SchedulerServiceException;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.status.RunDetails;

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
import java.util.Date;
import java.util.List;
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
    public final UserPreferences userPreferences = new UserPreferences(applicationProperties);
    public final Scheduler scheduler = new Scheduler();
    public final Mail mail = new Mail("jira@example.com");
    public final Cluster cluster = new Cluster();
    public final Events events = new Events();
    public final Attachments attachments = new Attachments();
    private final List<ActiveObjectsUpgradeTask> upgradeTasks = new ArrayList<>();
    private final RestServer restServer;
    private final HttpClient http = HttpClient.newHttpClient();

    private Host() throws Exception {
        container = new PluginContainer(Host.class.getClassLoader());
        for (Object service : new Object[]{users, authContext, settings, caches, ao, applicationProperties,
                new NoLicence(PLUGIN_KEY), userPreferences, scheduler, mail, cluster, events, attachments, new I18n()}) {
            container.addHostComponent(service.getClass().getSimpleName(), service);
        }
        MailFactory.setServerManager(mail);
        container.addHostComponent("pluginAccessor", container);
        ComponentAccessor.initialiseWorker(container);
        container.load("atlassian-plugin.xml");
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
