// Stand-in for Jira's issue links, link types, sub-task links and remote links (the plug-in's host), written for this project from its callers.
package jira.standin;

import com.atlassian.jira.bc.issue.link.RemoteIssueLinkService;
import com.atlassian.jira.config.SubTaskManager;
import com.atlassian.jira.exception.CreateException;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.history.ChangeItemBean;
import com.atlassian.jira.issue.link.IssueLink;
import com.atlassian.jira.issue.link.IssueLinkImpl;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.issue.link.IssueLinkType;
import com.atlassian.jira.issue.link.IssueLinkTypeManager;
import com.atlassian.jira.issue.link.RemoteIssueLink;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.SimpleErrorCollection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import org.ofbiz.core.entity.GenericValue;
import org.ofbiz.core.entity.model.ModelEntity;

/**
 * Links between issues (rows of source, destination, link type, sequence), the link types with Jira's system
 * "jira_subtask_link" type, and remote links. Creating or removing a link records "Link" history on both issues.
 */
public class Links implements IssueLinkManager, IssueLinkTypeManager, SubTaskManager, RemoteIssueLinkService {
    public static final String SUBTASK_LINK_TYPE = "jira_subtask_link";

    private final AtomicLong ids = new AtomicLong(10000);
    private final Issues issues;
    private final Map<Long, LinkType> types = new LinkedHashMap<>();
    private final Map<Long, GenericValue> links = new LinkedHashMap<>();
    private final List<RemoteIssueLink> remoteLinks = new ArrayList<>();

    public Links(Issues issues) {
        this.issues = issues;
        createIssueLinkType(SUBTASK_LINK_TYPE, "jira_subtask_outward", "jira_subtask_inward", SUBTASK_LINK_TYPE);
        createIssueLinkType("Blocks", "blocks", "is blocked by", null);
        createIssueLinkType("Cloners", "clones", "is cloned by", null);
        createIssueLinkType("Duplicate", "duplicates", "is duplicated by", null);
        createIssueLinkType("Relates", "relates to", "relates to", null);
    }

    static class LinkType implements IssueLinkType {
        private final Long id;
        private final String name;
        private final String outward;
        private final String inward;
        private final String style;

        LinkType(Long id, String name, String outward, String inward, String style) {
            this.id = id;
            this.name = name;
            this.outward = outward;
            this.inward = inward;
            this.style = style;
        }

        public Long getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getInward() {
            return inward;
        }

        public String getOutward() {
            return outward;
        }

        public String getStyle() {
            return style;
        }

        public boolean isSubTaskLinkType() {
            return SUBTASK_LINK_TYPE.equals(style);
        }

        /** Jira's own link types have a style ("jira_..."). */
        public boolean isSystemLinkType() {
            return style != null && style.startsWith("jira_");
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof IssueLinkType && id.equals(((IssueLinkType) o).getId());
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

    // ---- IssueLinkTypeManager

    public synchronized void createIssueLinkType(String name, String outward, String inward, String style) {
        LinkType type = new LinkType(ids.incrementAndGet(), name, outward, inward, style);
        types.put(type.getId(), type);
    }

    @Override
    public synchronized IssueLinkType getIssueLinkType(Long id) {
        return id == null ? null : types.get(id);
    }

    @Override
    public synchronized IssueLinkType getIssueLinkType(Long id, boolean excludeSystemLinks) {
        IssueLinkType type = getIssueLinkType(id);
        return type != null && excludeSystemLinks && type.isSystemLinkType() ? null : type;
    }

    @Override
    public Collection<IssueLinkType> getIssueLinkTypes() {
        return getIssueLinkTypes(true);
    }

    @Override
    public synchronized Collection<IssueLinkType> getIssueLinkTypes(boolean excludeSystemLinks) {
        return types.values().stream().filter(t -> !excludeSystemLinks || !t.isSystemLinkType()).collect(Collectors.toList());
    }

    public synchronized Collection<IssueLinkType> getIssueLinkTypesByName(String name) {
        return types.values().stream().filter(t -> t.getName().equalsIgnoreCase(name)).collect(Collectors.toList());
    }

    @Override
    public synchronized Collection<IssueLinkType> getIssueLinkTypesByInwardDescription(String desc) {
        return types.values().stream().filter(t -> t.getInward().equalsIgnoreCase(desc)).collect(Collectors.toList());
    }

    @Override
    public synchronized Collection<IssueLinkType> getIssueLinkTypesByOutwardDescription(String desc) {
        return types.values().stream().filter(t -> t.getOutward().equalsIgnoreCase(desc)).collect(Collectors.toList());
    }

    // ---- IssueLinkManager

    private IssueLink link(GenericValue row) {
        return new IssueLinkImpl(row.clone(), this, issues);
    }

    @Override
    public void createIssueLink(Long sourceIssueId, Long destinationIssueId, Long issueLinkTypeId, Long sequence, ApplicationUser remoteUser)
            throws CreateException {
        Issue source = issues.getIssueObject(sourceIssueId);
        Issue destination = issues.getIssueObject(destinationIssueId);
        IssueLinkType type = getIssueLinkType(issueLinkTypeId);
        if (source == null || destination == null || type == null) {
            throw new CreateException("Cannot link " + sourceIssueId + " to " + destinationIssueId + " with link type " + issueLinkTypeId);
        }
        synchronized (this) {
            if (getIssueLink(sourceIssueId, destinationIssueId, issueLinkTypeId) != null) {
                return;
            }
            GenericValue row = new GenericValue(new ModelEntity("IssueLink"));
            row.set("id", ids.incrementAndGet());
            row.set("linktype", issueLinkTypeId);
            row.set("source", sourceIssueId);
            row.set("destination", destinationIssueId);
            row.set("sequence", sequence);
            links.put(row.getLong("id"), row);
        }
        if (!type.isSystemLinkType()) {
            recordLinkHistory(source, destination, type, remoteUser, true);
        }
    }

    private void recordLinkHistory(Issue source, Issue destination, IssueLinkType type, ApplicationUser user, boolean created) {
        issues.recordHistory(source, user, List.of(new ChangeItemBean(ChangeItemBean.STATIC_FIELD, "Link",
                created ? null : destination.getKey(), created ? null : "This issue " + type.getOutward() + " " + destination.getKey(),
                created ? destination.getKey() : null, created ? "This issue " + type.getOutward() + " " + destination.getKey() : null)));
        issues.recordHistory(destination, user, List.of(new ChangeItemBean(ChangeItemBean.STATIC_FIELD, "Link",
                created ? null : source.getKey(), created ? null : "This issue " + type.getInward() + " " + source.getKey(),
                created ? source.getKey() : null, created ? "This issue " + type.getInward() + " " + source.getKey() : null)));
    }

    @Override
    public void removeIssueLink(IssueLink issueLink, ApplicationUser remoteUser) {
        GenericValue removed;
        synchronized (this) {
            removed = links.remove(issueLink.getId());
        }
        if (removed != null && !issueLink.getIssueLinkType().isSystemLinkType()) {
            recordLinkHistory(issueLink.getSourceObject(), issueLink.getDestinationObject(), issueLink.getIssueLinkType(), remoteUser, false);
        }
    }

    private synchronized List<IssueLink> linksWhere(String end, Long issueId) {
        return links.values().stream().filter(row -> Objects.equals(row.getLong(end), issueId))
                .sorted(Comparator.comparing(row -> row.getLong("sequence") == null ? Long.MAX_VALUE : row.getLong("sequence")))
                .map(this::link).collect(Collectors.toList());
    }

    @Override
    public List<IssueLink> getOutwardLinks(Long sourceIssueId) {
        return linksWhere("source", sourceIssueId);
    }

    @Override
    public List<IssueLink> getInwardLinks(Long destinationIssueId) {
        return linksWhere("destination", destinationIssueId);
    }

    public synchronized IssueLink getIssueLink(Long sourceId, Long destinationId, Long issueLinkTypeId) {
        return links.values().stream().filter(row -> Objects.equals(row.getLong("source"), sourceId)
                        && Objects.equals(row.getLong("destination"), destinationId) && Objects.equals(row.getLong("linktype"), issueLinkTypeId))
                .findFirst().map(this::link).orElse(null);
    }

    // ---- SubTaskManager

    private synchronized Long subTaskLinkTypeId() {
        return types.values().stream().filter(LinkType::isSubTaskLinkType).findFirst().map(LinkType::getId).orElseThrow();
    }

    /** Makes the issue a sub-task of the parent: the parent id on the issue and a sub-task link from the parent. */
    @Override
    public void createSubTaskIssueLink(Issue parentIssue, Issue subTaskIssue, ApplicationUser remoteUser) throws CreateException {
        com.atlassian.jira.issue.MutableIssue subTask = issues.getIssueObject(subTaskIssue.getId());
        subTask.setParentId(parentIssue.getId());
        issues.store(subTask, remoteUser);
        createIssueLink(parentIssue.getId(), subTaskIssue.getId(), subTaskLinkTypeId(), (long) getOutwardLinks(parentIssue.getId()).size(), remoteUser);
    }

    // ---- RemoteIssueLinkService

    @Override
    public synchronized RemoteIssueLinkListResult getRemoteIssueLinksForIssue(ApplicationUser user, Issue issue) {
        return new RemoteIssueLinkListResult(new SimpleErrorCollection(), remoteLinks.stream()
                .filter(l -> l.getIssueId().equals(issue.getId())).collect(Collectors.toList()));
    }

    @Override
    public CreateValidationResult validateCreate(ApplicationUser user, RemoteIssueLink remoteIssueLink) {
        SimpleErrorCollection errors = new SimpleErrorCollection();
        if (remoteIssueLink.getUrl() == null || remoteIssueLink.getUrl().isEmpty()) {
            errors.addError("url", "You must specify a URL.");
        }
        if (remoteIssueLink.getTitle() == null || remoteIssueLink.getTitle().isEmpty()) {
            errors.addError("title", "You must specify a title.");
        }
        if (issues.getIssueObject(remoteIssueLink.getIssueId()) == null) {
            errors.addError("issueId", "The issue does not exist.");
        }
        return new CreateValidationResult(errors, remoteIssueLink);
    }

    @Override
    public synchronized RemoteIssueLinkResult create(ApplicationUser user, CreateValidationResult createValidationResult) {
        RemoteIssueLink l = createValidationResult.getRemoteIssueLink();
        RemoteIssueLink stored = new RemoteIssueLink(ids.incrementAndGet(), l.getIssueId(), l.getGlobalId(), l.getTitle(), l.getSummary(),
                l.getUrl(), l.getIconUrl(), l.getIconTitle(), l.getRelationship(), l.isResolved(), l.getStatusIconUrl(),
                l.getStatusIconTitle(), l.getStatusIconLink(), l.getApplicationType(), l.getApplicationName());
        remoteLinks.add(stored);
        return new RemoteIssueLinkResult(new SimpleErrorCollection());
    }
}
