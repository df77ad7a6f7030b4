// Stand-in for Jira's issue store (IssueManager, IssueService, change history, watchers, votes, index) (the plug-in's host), written for this project from its callers.
package jira.standin;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.event.type.EventDispatchOption;
import com.atlassian.jira.exception.CreateException;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueConstant;
import com.atlassian.jira.issue.IssueFieldConstants;
import com.atlassian.jira.issue.IssueInputParameters;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.ModifiedValue;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.UpdateIssueRequest;
import com.atlassian.jira.issue.changehistory.ChangeHistory;
import com.atlassian.jira.issue.changehistory.ChangeHistoryManager;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.history.ChangeItemBean;
import com.atlassian.jira.issue.index.IssueIndexManager;
import com.atlassian.jira.issue.util.IssueUpdateBean;
import com.atlassian.jira.issue.util.IssueUpdater;
import com.atlassian.jira.issue.vote.VoteManager;
import com.atlassian.jira.issue.watchers.WatcherManager;
import com.atlassian.jira.event.issue.IssueWatcherAddedEvent;
import com.atlassian.jira.event.issue.IssueWatcherDeletedEvent;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.SimpleErrorCollection;
import com.atlassian.jira.workflow.TransitionOptions;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import org.ofbiz.core.entity.GenericValue;
import org.ofbiz.core.entity.model.ModelEntity;

/**
 * The issues, keyed PROJECT-n per project. Every update stores the issue's changed fields and records them as one
 * change group of the issue's history, as Jira's IssueManager does. Changes publish nothing by themselves: a
 * {@link ChangeListener} added to the store (e.g. one publishing IssueEvents) hears of each create, update and delete.
 */
public class Issues implements IssueManager, IssueService, ChangeHistoryManager, WatcherManager, VoteManager, IssueIndexManager, IssueUpdater {
    /** Hears of every stored change: the issue, the event type Jira would publish, who changed it, the change group. */
    public interface ChangeListener {
        void issueChanged(Issue issue, Long eventTypeId, ApplicationUser user, GenericValue changeGroup, boolean sendMail);
    }

    final Users users;
    final IssueConstants constants;
    final Projects projects;
    final Fields fields;
    private final AtomicLong ids = new AtomicLong(10000);
    private final Map<Long, StandinIssue> issues = new LinkedHashMap<>();
    private final Map<Long, AtomicLong> counters = new LinkedHashMap<>();
    private final List<History> histories = new ArrayList<>();
    private final Map<Long, Set<String>> watchers = new LinkedHashMap<>();
    private final Map<Long, Set<String>> voters = new LinkedHashMap<>();
    private final List<ChangeListener> listeners = new CopyOnWriteArrayList<>();
    /** The workflows that each new issue starts in and that transitions run in. */
    Workflows workflows;
    /** Where watcher changes are published (IssueWatcherAddedEvent / IssueWatcherDeletedEvent), as Jira's WatcherManager does. */
    EventPublisher events;
    /** The links that a transition screen's issue links field makes when the issue is stored. */
    Links links;
    private int held;

    public Issues(Users users, IssueConstants constants, Projects projects, Fields fields) {
        this.users = users;
        this.constants = constants;
        this.projects = projects;
        this.fields = fields;
    }

    public void addChangeListener(ChangeListener listener) {
        listeners.add(listener);
    }

    private void publish(Issue issue, EventDispatchOption option, ApplicationUser user, GenericValue changeGroup, boolean sendMail) {
        if (option != null && option.isEventBeingSent()) {
            listeners.forEach(l -> l.issueChanged(issue, option.getEventTypeId(), user, changeGroup, sendMail));
        }
    }

    class History implements ChangeHistory {
        private final Long id;
        private final Long issueId;
        private final String authorKey;
        private final Timestamp created;
        private final List<ChangeItemBean> items;

        History(Long id, Long issueId, String authorKey, Timestamp created, List<ChangeItemBean> items) {
            this.id = id;
            this.issueId = issueId;
            this.authorKey = authorKey;
            this.created = created;
            this.items = items;
        }

        public Long getId() {
            return id;
        }

        public Long getIssueId() {
            return issueId;
        }

        public ApplicationUser getAuthorObject() {
            return users.getUserByKey(authorKey);
        }

        public Timestamp getTimePerformed() {
            return created;
        }

        public List<ChangeItemBean> getChangeItemBeans() {
            return new ArrayList<>(items);
        }

        public List<GenericValue> getChangeItems() {
            List<GenericValue> rows = new ArrayList<>();
            for (ChangeItemBean item : items) {
                GenericValue row = new GenericValue(new ModelEntity("ChangeItem"));
                row.set("group", id);
                row.set("fieldtype", item.getFieldType());
                row.set("field", item.getField());
                row.set("oldvalue", item.getFrom());
                row.set("oldstring", item.getFromString());
                row.set("newvalue", item.getTo());
                row.set("newstring", item.getToString());
                rows.add(row);
            }
            return rows;
        }

        GenericValue row() {
            GenericValue row = new GenericValue(new ModelEntity("ChangeGroup"));
            row.set("id", id);
            row.set("issue", issueId);
            row.set("author", authorKey);
            row.set("created", created);
            return row;
        }
    }

    // ---- store

    /** Stores a new issue: its key is the project's next number. */
    synchronized StandinIssue create(StandinIssue issue, ApplicationUser creator) {
        Project project = issue.getProjectObject();
        long number = counters.computeIfAbsent(project.getId(), p -> new AtomicLong()).incrementAndGet();
        issue.assignKey(ids.incrementAndGet(), project.getKey() + "-" + number);
        Timestamp now = new Timestamp(System.currentTimeMillis());
        issue.values().put(IssueFieldConstants.CREATED, now);
        issue.values().put(IssueFieldConstants.UPDATED, now);
        if (creator != null) {
            issue.values().put(IssueFieldConstants.CREATOR, creator);
        }
        // Jira takes a new issue's first status from its workflow; until the workflows set it, the
        // first status listed is used, Open with the statuses set up here.
        if (issue.getStatus() == null) {
            issue.values().put(IssueFieldConstants.STATUS, constants.getStatuses().iterator().next());
        }
        if (issue.getPriority() == null && constants.getDefaultPriority() != null) {
            issue.values().put(IssueFieldConstants.PRIORITY, constants.getDefaultPriority());
        }
        ModifiedValue linking = issue.getModifiedFields().get(IssueFieldConstants.ISSUE_LINKS);
        issue.resetModifiedFields();
        issues.put(issue.getId(), issue.copy());
        if (linking != null && linking.getNewValue() instanceof LinkingValue) { // the links a create screen makes
            try {
                ((LinkingValue) linking.getNewValue()).createLinks(links, this, issue, creator);
            } catch (CreateException e) {
                throw new IllegalStateException(e);
            }
        }
        if (creator != null && issue.getReporter() != null) {
            startWatching(issue.getReporter(), issue);
        }
        if (workflows != null) {
            workflows.issueCreated(issue, creator);
        }
        return issue;
    }

    // ---- IssueUpdater

    @Override
    public void doUpdate(IssueUpdateBean bean, boolean generateChangeItems) {
        MutableIssue issue = bean.getIssue();
        GenericValue changeGroup;
        synchronized (this) {
            if (generateChangeItems) {
                changeGroup = store(issue, bean.getApplicationUser(), new ArrayList<>(bean.getChangeItems()));
            } else {
                issue.resetModifiedFields();
                StandinIssue copy = ((StandinIssue) issue).copy();
                issues.put(issue.getId(), copy);
                changeGroup = bean.getChangeItems().isEmpty() ? null
                        : recordHistory(issue, bean.getApplicationUser(), new ArrayList<>(bean.getChangeItems()));
            }
        }
        if (bean.isDispatchEvent()) {
            publish(getIssueObject(issue.getId()), EventDispatchOption.Factory.get(bean.getEventTypeId()), bean.getApplicationUser(),
                    changeGroup, bean.isSendMail());
        }
    }

    /** The workflow entry a new issue started, and the status of its first step. */
    public synchronized void setWorkflowEntry(MutableIssue issue, long entryId, com.atlassian.jira.issue.status.Status status) {
        for (StandinIssue copy : new StandinIssue[]{(StandinIssue) issue, issues.get(issue.getId())}) {
            copy.values().put(Workflows.WORKFLOW_ID, entryId);
            copy.values().put(IssueFieldConstants.STATUS, status);
        }
    }

    /** Stores an issue with its changes and further change items (a transition's) as one change group. */
    public synchronized GenericValue store(MutableIssue issue, ApplicationUser user, List<ChangeItemBean> changeItems) {
        GenericValue changeGroup = store(issue, user);
        if (changeItems == null || changeItems.isEmpty()) {
            return changeGroup;
        }
        if (changeGroup == null) {
            return recordHistory(issue, user, changeItems);
        }
        History history = histories.get(histories.size() - 1);
        history.items.addAll(changeItems);
        return changeGroup;
    }

    /** Stores an issue's changed fields and records them in its history; the change group's row, or null when nothing changed. */
    synchronized GenericValue store(MutableIssue issue, ApplicationUser user) {
        StandinIssue stored = issues.get(issue.getId());
        if (stored == null) {
            throw new IllegalArgumentException("No issue with id " + issue.getId());
        }
        StandinIssue changed = (StandinIssue) issue;
        ModifiedValue linking = issue.getModifiedFields().remove(IssueFieldConstants.ISSUE_LINKS);
        List<ChangeItemBean> items = new ArrayList<>();
        for (Map.Entry<String, ModifiedValue> change : issue.getModifiedFields().entrySet()) {
            if (!Objects.equals(change.getValue().getOldValue(), change.getValue().getNewValue())) {
                items.add(changeItem(change.getKey(), change.getValue().getOldValue(), change.getValue().getNewValue()));
            }
        }
        issue.resetModifiedFields();
        StandinIssue copy = changed.copy();
        Timestamp now = new Timestamp(System.currentTimeMillis());
        copy.values().put(IssueFieldConstants.UPDATED, now);
        issue.setUpdated(now);
        issues.put(issue.getId(), copy);
        if (linking != null && linking.getNewValue() instanceof LinkingValue) {
            try {
                ((LinkingValue) linking.getNewValue()).createLinks(links, this, issue, user);
            } catch (CreateException e) {
                throw new IllegalStateException(e);
            }
        }
        if (items.isEmpty()) {
            return null;
        }
        return recordHistory(issue, user, items);
    }

    /** Records change items as one change group of the issue's history. */
    public synchronized GenericValue recordHistory(Issue issue, ApplicationUser user, List<ChangeItemBean> items) {
        History history = new History(ids.incrementAndGet(), issue.getId(), user == null ? null : user.getKey(),
                new Timestamp(System.currentTimeMillis()), new ArrayList<>(items));
        histories.add(history);
        return history.row();
    }

    synchronized Collection<Issue> subTasksOf(Long parentId) {
        return issues.values().stream().filter(i -> Objects.equals(i.getParentId(), parentId)).map(StandinIssue::copy)
                .collect(Collectors.toList());
    }

    public synchronized List<Issue> all() {
        return issues.values().stream().map(StandinIssue::copy).collect(Collectors.toList());
    }

    // ---- history items

    private static final Map<String, String> HISTORY_NAMES = Map.of(
            IssueFieldConstants.AFFECTED_VERSIONS, "Version", IssueFieldConstants.COMPONENTS, "Component",
            IssueFieldConstants.FIX_FOR_VERSIONS, "Fix Version", IssueFieldConstants.ISSUE_LINKS, "Link",
            IssueFieldConstants.ATTACHMENT, "Attachment", IssueFieldConstants.ISSUE_KEY, "Key");

    /** A field's change as Jira records it: field name, and old and new values as ids and as text. */
    ChangeItemBean changeItem(String fieldId, Object from, Object to) {
        Field field = fields.getField(fieldId);
        boolean custom = field instanceof CustomField;
        String name = custom ? field.getName() : HISTORY_NAMES.getOrDefault(fieldId, fieldId);
        return new ChangeItemBean(custom ? ChangeItemBean.CUSTOM_FIELD : ChangeItemBean.STATIC_FIELD, name,
                historyId(from), historyString(from), historyId(to), historyString(to));
    }

    static String historyId(Object value) {
        if (value == null || value instanceof String || value instanceof Number && !(value instanceof Long)) {
            return null;
        }
        if (value instanceof Collection) {
            List<String> ids = ((Collection<?>) value).stream().map(Issues::historyId).filter(Objects::nonNull).collect(Collectors.toList());
            return ids.isEmpty() ? null : String.join(", ", ids);
        }
        if (value instanceof Map) {
            return historyId(((Map<?, ?>) value).values());
        }
        if (value instanceof ApplicationUser) {
            return ((ApplicationUser) value).getKey();
        }
        if (value instanceof IssueConstant) {
            return ((IssueConstant) value).getId();
        }
        if (value instanceof Option) {
            return String.valueOf(((Option) value).getOptionId());
        }
        if (value instanceof Version) {
            return String.valueOf(((Version) value).getId());
        }
        if (value instanceof ProjectComponent) {
            return String.valueOf(((ProjectComponent) value).getId());
        }
        if (value instanceof Project) {
            return String.valueOf(((Project) value).getId());
        }
        if (value instanceof java.util.Date) {
            return new Timestamp(((java.util.Date) value).getTime()).toString();
        }
        return value instanceof Long ? value.toString() : null;
    }

    static String historyString(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).stream().map(Issues::historyString)
                    .collect(Collectors.joining(value instanceof Set && !((Set<?>) value).isEmpty()
                            && ((Set<?>) value).iterator().next() instanceof com.atlassian.jira.issue.label.Label ? " " : ", "));
        }
        if (value instanceof Map) {
            return historyString(((Map<?, ?>) value).values());
        }
        if (value instanceof ApplicationUser) {
            return ((ApplicationUser) value).getDisplayName();
        }
        if (value instanceof IssueConstant) {
            return ((IssueConstant) value).getName();
        }
        if (value instanceof Option) {
            return ((Option) value).getValue();
        }
        if (value instanceof Version) {
            return ((Version) value).getName();
        }
        if (value instanceof ProjectComponent) {
            return ((ProjectComponent) value).getName();
        }
        if (value instanceof Project) {
            return ((Project) value).getName();
        }
        if (value instanceof Group) {
            return ((Group) value).getName();
        }
        if (value instanceof java.util.Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm").format((java.util.Date) value);
        }
        return value.toString();
    }

    // ---- IssueManager

    @Override
    public synchronized MutableIssue getIssueObject(Long id) {
        StandinIssue issue = id == null ? null : issues.get(id);
        return issue == null ? null : issue.copy();
    }

    @Override
    public synchronized MutableIssue getIssueObject(String key) {
        return issues.values().stream().filter(i -> i.getKey().equals(key)).findFirst().map(StandinIssue::copy).orElse(null);
    }

    @Override
    public MutableIssue getIssueByCurrentKey(String key) {
        // Keys never change here, so this is the same lookup as getIssueObject; Jira's
        // getIssueObject also finds an issue by a key it had before a move.
        return getIssueObject(key);
    }

    @Override
    public synchronized MutableIssue getIssueByKeyIgnoreCase(String key) {
        return key == null ? null : issues.values().stream().filter(i -> i.getKey().equalsIgnoreCase(key)).findFirst()
                .map(StandinIssue::copy).orElse(null);
    }

    public Issue updateIssue(ApplicationUser user, MutableIssue issue, EventDispatchOption eventDispatchOption, boolean sendMail) {
        GenericValue changeGroup = store(issue, user);
        Issue updated = getIssueObject(issue.getId());
        if (changeGroup != null) {
            publish(updated, eventDispatchOption, user, changeGroup, sendMail);
        }
        return updated;
    }

    @Override
    public Issue updateIssue(ApplicationUser user, MutableIssue issue, UpdateIssueRequest updateIssueRequest) {
        return updateIssue(user, issue, updateIssueRequest.getEventDispatchOption(), updateIssueRequest.isSendMail());
    }

    public void deleteIssueNoEvent(Issue issue) {
        synchronized (this) {
            issues.remove(issue.getId());
            watchers.remove(issue.getId());
            voters.remove(issue.getId());
        }
        listeners.forEach(l -> l.issueChanged(issue, null, null, null, false));
    }

    // ---- IssueService

    @Override
    public IssueInputParameters newIssueInputParameters() {
        return new InputParameters();
    }

    private static IssueResult result(MutableIssue issue, Object idOrKey) {
        SimpleErrorCollection errors = new SimpleErrorCollection();
        if (issue == null) {
            errors.addErrorMessage("Issue Does Not Exist: " + idOrKey);
        }
        return new IssueResult(issue, errors);
    }

    @Override
    public CreateValidationResult validateCreate(ApplicationUser user, IssueInputParameters params) {
        // No create permission is checked; Jira's IssueService fails the validation of a user who
        // may not create issues in the project.
        StandinIssue issue = new StandinIssue(this);
        SimpleErrorCollection errors = new SimpleErrorCollection();
        Project project = projects.getProjectObj(params.getProjectId());
        if (project == null) {
            errors.addError(IssueFieldConstants.PROJECT, "project is required");
        } else {
            issue.setProjectId(project.getId());
        }
        if (constants.getIssueType(params.getIssueTypeId()) == null) {
            errors.addError(IssueFieldConstants.ISSUE_TYPE, "issue type is required");
        }
        new FieldInput(this).apply(issue, params.getActionParameters(), errors);
        if (issue.getSummary() == null || issue.getSummary().trim().isEmpty()) {
            errors.addError(IssueFieldConstants.SUMMARY, "You must specify a summary of the issue.");
        }
        if (issue.getReporter() == null) {
            issue.setReporter(user);
        }
        return new CreateValidationResult(issue, errors);
    }

    @Override
    public CreateValidationResult validateSubTaskCreate(ApplicationUser user, Long parentId, IssueInputParameters params) {
        CreateValidationResult result = validateCreate(user, params);
        Issue parent = getIssueObject(parentId);
        if (parent == null) {
            result.getErrorCollection().addErrorMessage("The parent issue does not exist");
        } else if (parent.isSubTask()) {
            result.getErrorCollection().addErrorMessage("A sub-task cannot be the parent of a sub-task");
        }
        if (result.getIssue() != null) {
            result.getIssue().setParentId(parentId);
        }
        return result;
    }

    @Override
    public IssueResult create(ApplicationUser user, CreateValidationResult createValidationResult) {
        if (!createValidationResult.isValid()) {
            throw new IllegalStateException("You can not create an issue with an invalid validation result.");
        }
        StandinIssue issue = create((StandinIssue) createValidationResult.getIssue(), user);
        publish(issue, EventDispatchOption.ISSUE_CREATED, user, null, true);
        return new IssueResult(getIssueObject(issue.getId()), new SimpleErrorCollection());
    }

    public UpdateValidationResult validateUpdate(ApplicationUser user, Long issueId, IssueInputParameters params) {
        // No edit permission is checked; Jira's IssueService fails the validation of a user who
        // may not edit the issue.
        MutableIssue issue = getIssueObject(issueId);
        SimpleErrorCollection errors = new SimpleErrorCollection();
        if (issue == null) {
            errors.addErrorMessage("Issue Does Not Exist: " + issueId);
        } else {
            new FieldInput(this).apply((StandinIssue) issue, params.getActionParameters(), errors);
        }
        return new UpdateValidationResult(issue, errors);
    }

    public IssueResult update(ApplicationUser user, UpdateValidationResult updateValidationResult) {
        if (!updateValidationResult.isValid()) {
            throw new IllegalStateException("You can not update an issue with an invalid validation result.");
        }
        return new IssueResult((MutableIssue) updateIssue(user, updateValidationResult.getIssue(), EventDispatchOption.ISSUE_UPDATED, true),
                new SimpleErrorCollection());
    }

    /** Transitions run in the workflow engine. */
    @Override
    public TransitionValidationResult validateTransition(ApplicationUser user, Long issueId, int actionId, IssueInputParameters params) {
        return validateTransition(user, issueId, actionId, params, TransitionOptions.defaults());
    }

    @Override
    public TransitionValidationResult validateTransition(ApplicationUser user, Long issueId, int actionId, IssueInputParameters params,
                                                         TransitionOptions options) {
        return workflows.validateTransition(user, issueId, actionId, params, options);
    }

    @Override
    public IssueResult transition(ApplicationUser user, TransitionValidationResult transitionResult) {
        return workflows.transition(user, transitionResult);
    }

    @Override
    public DeleteValidationResult validateDelete(ApplicationUser user, Long issueId) {
        // No delete permission is checked; Jira's IssueService fails the validation of a user who
        // may not delete the issue.
        return new DeleteValidationResult(getIssueObject(issueId), result(getIssueObject(issueId), issueId).getErrorCollection());
    }

    @Override
    public ErrorCollection delete(ApplicationUser user, DeleteValidationResult result, EventDispatchOption option, boolean sendMail) {
        Issue issue = result.getIssue();
        deleteIssueNoEvent(issue);
        publish(issue, option, user, null, sendMail);
        return new SimpleErrorCollection();
    }

    // ---- ChangeHistoryManager

    public synchronized List<ChangeHistory> getChangeHistories(Issue issue) {
        return histories.stream().filter(h -> h.getIssueId().equals(issue.getId()))
                .sorted(Comparator.comparing(History::getId)).collect(Collectors.toList());
    }

    @Override
    public List<ChangeHistory> getChangeHistoriesForUser(Issue issue, ApplicationUser user) {
        // The user is ignored and the whole history is returned; Jira leaves out changes the user
        // is not allowed to see.
        return getChangeHistories(issue);
    }

    @Override
    public synchronized ChangeHistory getChangeHistoryById(Long changeGroupId) {
        return histories.stream().filter(h -> h.getId().equals(changeGroupId)).findFirst().orElse(null);
    }

    @Override
    public List<ChangeItemBean> getChangeItemsForField(Issue issue, String fieldName) {
        List<ChangeItemBean> items = new ArrayList<>();
        for (ChangeHistory history : getChangeHistories(issue)) {
            for (ChangeItemBean item : history.getChangeItemBeans()) {
                if (item.getField().equalsIgnoreCase(fieldName)) {
                    item.setCreated(history.getTimePerformed());
                    items.add(item);
                }
            }
        }
        return items;
    }

    // ---- WatcherManager and VoteManager

    @Override
    public synchronized boolean isWatching(ApplicationUser user, Issue issue) {
        return user != null && watchers.getOrDefault(issue.getId(), Set.of()).contains(user.getKey());
    }

    @Override
    public synchronized List<String> getCurrentWatcherUsernames(Issue issue) {
        return names(watchers.getOrDefault(issue.getId(), Set.of()));
    }

    private List<String> names(Set<String> keys) {
        return keys.stream().map(users::getUserByKey).filter(Objects::nonNull).map(ApplicationUser::getName).collect(Collectors.toList());
    }

    @Override
    public synchronized Collection<ApplicationUser> getWatchersUnsorted(Issue issue) {
        return watchers.getOrDefault(issue.getId(), Set.of()).stream().map(users::getUserByKey).collect(Collectors.toList());
    }

    @Override
    public synchronized Issue startWatching(ApplicationUser user, Issue issue) {
        if (watchers.computeIfAbsent(issue.getId(), i -> new LinkedHashSet<>()).add(user.getKey()) && events != null) {
            events.publish(new IssueWatcherAddedEvent(issue, user));
        }
        return issue;
    }

    @Override
    public synchronized Issue stopWatching(ApplicationUser user, Issue issue) {
        if (watchers.getOrDefault(issue.getId(), new LinkedHashSet<>()).remove(user.getKey()) && events != null) {
            events.publish(new IssueWatcherDeletedEvent(issue, user));
        }
        return issue;
    }

    @Override
    public synchronized boolean hasVoted(ApplicationUser user, Issue issue) {
        return user != null && voters.getOrDefault(issue.getId(), Set.of()).contains(user.getKey());
    }

    @Override
    public synchronized List<String> getVoterUsernames(Issue issue) {
        return names(voters.getOrDefault(issue.getId(), Set.of()));
    }

    /** As Jira, the reporter can't vote on their own issue. */
    @Override
    public synchronized boolean addVote(ApplicationUser user, Issue issue) {
        return !user.equals(issue.getReporter()) && voters.computeIfAbsent(issue.getId(), i -> new LinkedHashSet<>()).add(user.getKey());
    }

    // ---- IssueIndexManager: searches read the store directly, so there is no index to update

    @Override
    public void reIndex(Issue issue) {
    }

    @Override
    public synchronized void hold() {
        held++;
    }

    @Override
    public synchronized boolean isHeld() {
        return held > 0;
    }

    @Override
    public synchronized int release() {
        held = Math.max(0, held - 1);
        return 0;
    }
}
