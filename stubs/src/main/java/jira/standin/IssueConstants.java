// Stand-in for Jira's issue constants (issue types, statuses, priorities, resolutions) (the plug-in's host), written for this project from its callers.
package jira.standin;

import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.config.IssueTypeManager;
import com.atlassian.jira.config.PriorityManager;
import com.atlassian.jira.config.ResolutionManager;
import com.atlassian.jira.config.StatusManager;
import com.atlassian.jira.issue.IssueConstant;
import com.atlassian.jira.issue.IssueConstantImpl;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.issue.resolution.Resolution;
import com.atlassian.jira.issue.status.SimpleStatus;
import com.atlassian.jira.issue.status.Status;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Issue types, statuses, priorities and resolutions by id, in the order they were added; a fresh Jira's set to start. */
public class IssueConstants implements ConstantsManager, IssueTypeManager, StatusManager, PriorityManager, ResolutionManager {
    private final Map<String, IssueType> issueTypes = new LinkedHashMap<>();
    private final Map<String, Status> statuses = new LinkedHashMap<>();
    private final Map<String, Priority> priorities = new LinkedHashMap<>();
    private final Map<String, Resolution> resolutions = new LinkedHashMap<>();

    public IssueConstants() {
        for (String name : new String[]{"Bug", "New Feature", "Task", "Improvement"}) {
            addIssueType(name, false);
        }
        addIssueType("Sub-task", true);
        for (String name : new String[]{"Open", "In Progress", "Reopened", "Resolved", "Closed", "To Do", "Done"}) {
            addStatus(name);
        }
        for (String name : new String[]{"Highest", "High", "Medium", "Low", "Lowest"}) {
            addPriority(name);
        }
        for (String name : new String[]{"Fixed", "Won't Fix", "Duplicate", "Incomplete", "Cannot Reproduce", "Done"}) {
            addResolution(name);
        }
    }

    /** One constant: id, name, description and its place in the list. */
    abstract static class Constant extends IssueConstantImpl {
        private final String id;
        private final String name;
        private final long sequence;

        Constant(String id, String name, long sequence) {
            this.id = id;
            this.name = name;
            this.sequence = sequence;
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        /**
         * The description is the name itself; Jira keeps a separate description for each constant.
         */
        public String getDescription() {
            return name;
        }

        /**
         * No translation is made; Jira gives the name in the user's language.
         */
        public String getNameTranslation() {
            return name;
        }

        public Long getSequence() {
            return sequence;
        }

        @Override
        public boolean equals(Object o) {
            return o != null && o.getClass() == getClass() && id.equals(((Constant) o).id);
        }

        @Override
        public int hashCode() {
            return id.hashCode();
        }

        @Override
        public String toString() {
            return name;
        }
    }

    static class IssueTypeImpl extends Constant implements IssueType {
        private final boolean subTask;

        IssueTypeImpl(String id, String name, long sequence, boolean subTask) {
            super(id, name, sequence);
            this.subTask = subTask;
        }

        public boolean isSubTask() {
            return subTask;
        }
    }

    static class StatusImpl extends Constant implements Status {
        StatusImpl(String id, String name, long sequence) {
            super(id, name, sequence);
        }

        public SimpleStatus getSimpleStatus() {
            return new SimpleStatus() {
                public String getName() {
                    return StatusImpl.this.getName();
                }
            };
        }
    }

    static class PriorityImpl extends Constant implements Priority {
        PriorityImpl(String id, String name, long sequence) {
            super(id, name, sequence);
        }
    }

    static class ResolutionImpl extends Constant implements Resolution {
        ResolutionImpl(String id, String name, long sequence) {
            super(id, name, sequence);
        }
    }


    private static String sequentialId(Map<String, ?> existing) {
        return String.valueOf(existing.size() + 1);
    }

    public synchronized IssueType addIssueType(String name, boolean subTask) {
        IssueType type = new IssueTypeImpl(sequentialId(issueTypes), name, issueTypes.size(), subTask);
        issueTypes.put(type.getId(), type);
        return type;
    }

    public synchronized Status addStatus(String name) {
        Status status = new StatusImpl(sequentialId(statuses), name, statuses.size());
        statuses.put(status.getId(), status);
        return status;
    }

    public synchronized Priority addPriority(String name) {
        Priority priority = new PriorityImpl(sequentialId(priorities), name, priorities.size());
        priorities.put(priority.getId(), priority);
        return priority;
    }

    public synchronized Resolution addResolution(String name) {
        Resolution resolution = new ResolutionImpl(sequentialId(resolutions), name, resolutions.size());
        resolutions.put(resolution.getId(), resolution);
        return resolution;
    }

    /** A constant found by id or (ignoring case) by name. */
    static <T extends IssueConstant> T find(Map<String, T> constants, String idOrName) {
        if (idOrName == null) {
            return null;
        }
        T byId = constants.get(idOrName.trim());
        return byId != null ? byId : constants.values().stream()
                .filter(c -> c.getName().equalsIgnoreCase(idOrName.trim())).findFirst().orElse(null);
    }

    public synchronized IssueType issueType(String idOrName) {
        return find(issueTypes, idOrName);
    }

    public synchronized Status status(String idOrName) {
        return find(statuses, idOrName);
    }

    public synchronized Priority priority(String idOrName) {
        return find(priorities, idOrName);
    }

    public synchronized Resolution resolution(String idOrName) {
        return find(resolutions, idOrName);
    }

    // ---- ConstantsManager

    @Override
    public synchronized Collection<IssueType> getAllIssueTypeObjects() {
        return new ArrayList<>(issueTypes.values());
    }

    @Override
    public synchronized IssueType getIssueType(String id) {
        return id == null ? null : issueTypes.get(id);
    }

    @Override
    public synchronized Collection<IssueType> getIssueTypes() {
        return getAllIssueTypeObjects();
    }

    @Override
    public synchronized Collection<Status> getStatuses() {
        return new ArrayList<>(statuses.values());
    }

    @Override
    public synchronized Status getStatus(String id) {
        return id == null ? null : statuses.get(id);
    }

    @Override
    public synchronized Status getStatusByName(String name) {
        return statuses.values().stream().filter(s -> s.getName().equals(name)).findFirst().orElse(null);
    }

    @Override
    public synchronized List<Priority> getPriorities() {
        return new ArrayList<>(priorities.values());
    }

    public synchronized Priority getPriorityObject(String id) {
        return id == null ? null : priorities.get(id);
    }

    public Priority getPriority(String id) {
        return getPriorityObject(id);
    }

    /** As in a fresh Jira, the middle priority. */
    public synchronized Priority getDefaultPriority() {
        // Jira reads the default priority from its settings, but here it is picked by position:
        // the five priorities set up give index 5 / 2 = 2, Medium.
        List<Priority> all = getPriorities();
        return all.isEmpty() ? null : all.get(all.size() / 2);
    }

    @Override
    public synchronized List<Resolution> getResolutions() {
        return new ArrayList<>(resolutions.values());
    }

    public synchronized Resolution getResolution(String id) {
        return id == null ? null : resolutions.get(id);
    }
}
