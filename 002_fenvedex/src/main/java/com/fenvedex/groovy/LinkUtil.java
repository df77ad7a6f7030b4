package com.fenvedex.groovy;

import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueFieldConstants;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.ModifiedValue;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.link.Direction;
import com.atlassian.jira.issue.link.IssueLink;
import com.atlassian.jira.issue.link.IssueLinkImpl;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.issue.link.IssueLinkType;
import com.atlassian.jira.issue.link.IssueLinkTypeManager;
import com.atlassian.jira.user.ApplicationUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.ofbiz.core.entity.GenericValue;
import org.ofbiz.core.entity.model.ModelEntity;

/**
 * Finds the issues related to an issue: through its links (stored ones, and those the current transition is
 * creating), its sub-tasks and parent, a Groovy script or a JQL template.
 * <p>
 * A link being created shows in the issue's modified "issuelinks" field as a map: "linkType" (IssueLinkType),
 * "direction" (Direction, from the issue) and "issues" (the keys linked to).
 */
public class LinkUtil {
    public static final String EPIC_LINK_STYLE = "jira_gh_epic_story";

    /** The sub-task relation and the portfolio parent relation, shown as link types (ids -1000 and -2000). */
    private static final IssueLinkType SUBTASK_TYPE = pseudoType(IssueRelationType.SUBTASK_LINK_TYPE_ID, "Sub-Task",
            "jira_subtask_outward", "jira_subtask_inward");
    private static final IssueLinkType PORTFOLIO_TYPE = pseudoType(IssueRelationType.PORTFOLIO_PARENT_LINK_TYPE_ID,
            "Parent Link", "is parent of", "is child of");

    private static IssueLinkType pseudoType(long id, String name, String outward, String inward) {
        return new IssueLinkType() {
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
                return null;
            }

            public boolean isSubTaskLinkType() {
                // Only the sub-task pseudo type reports itself as the sub-task link type.
                return id == IssueRelationType.SUBTASK_LINK_TYPE_ID;
            }

            public boolean isSystemLinkType() {
                return false;
            }
        };
    }

    public static IssueLinkType getIssueLinkType(IssueLinkTypeManager issueLinkTypeManager, Long linkTypeId) {
        if (linkTypeId == null) {
            return null;
        }
        // The Long is unboxed against the long constant, so values are compared, not references.
        if (linkTypeId == IssueRelationType.SUBTASK_LINK_TYPE_ID) {
            return SUBTASK_TYPE;
        }
        if (linkTypeId == IssueRelationType.PORTFOLIO_PARENT_LINK_TYPE_ID) {
            return PORTFOLIO_TYPE;
        }
        return issueLinkTypeManager.getIssueLinkType(linkTypeId);
    }

    /** The link types a module can be configured with: the sub-task relation, then the (non-system) link types. */
    public static Collection<IssueLinkType> getIssueLinkTypes(IssueLinkTypeManager issueLinkTypeManager) {
        List<IssueLinkType> types = new ArrayList<>();
        types.add(SUBTASK_TYPE);
        // The portfolio pseudo type is not offered here, only the sub-task one.
        types.addAll(issueLinkTypeManager.getIssueLinkTypes(true));
        return types;
    }

    /** A symmetric link type (same inward and outward text) is always read outward. */
    public static boolean fixDirection(IssueLinkType issueLinkType, boolean inward) {
        // E.g. "relates to" both ways: inward true gives false, so the link is read outward.
        return inward && !(issueLinkType != null && Objects.equals(issueLinkType.getInward(), issueLinkType.getOutward()));
    }

    public static boolean isTheEpicLinkType(IssueLinkType issueLinkType) {
        return issueLinkType != null && EPIC_LINK_STYLE.equals(issueLinkType.getStyle());
    }

    public static IssueLinkType getEpicLinkIssueLinkType() {
        IssueLinkTypeManager issueLinkTypeManager = ComponentAccessor.getComponent(IssueLinkTypeManager.class);
        // The first type with the epic link style, or null when none has it.
        return issueLinkTypeManager.getIssueLinkTypes(false).stream().filter(LinkUtil::isTheEpicLinkType).findFirst().orElse(null);
    }

    // ---- links being created by the current transition

    @SuppressWarnings("unchecked")
    private static Map<String, Object> linksBeingCreated(Issue issue) {
        // Only a mutable issue has modified fields; any other issue has no links being created.
        if (!(issue instanceof MutableIssue)) {
            return null;
        }
        ModifiedValue modified = ((MutableIssue) issue).getModifiedFields().get(IssueFieldConstants.ISSUE_LINKS);
        // Any new value that is not a map counts as no links being created.
        return modified != null && modified.getNewValue() instanceof Map ? (Map<String, Object>) modified.getNewValue() : null;
    }

    public static IssueLinkType getIssueLinkTypeBeingCreated(Issue issue) {
        Map<String, Object> created = linksBeingCreated(issue);
        return created == null ? null : (IssueLinkType) created.get("linkType");
    }

    public static Direction getIssueLinkDirectionBeingCreated(Issue issue) {
        Map<String, Object> created = linksBeingCreated(issue);
        return created == null ? null : (Direction) created.get("direction");
    }

    @SuppressWarnings("unchecked")
    private static List<Issue> issuesBeingLinked(IssueManager issueManager, Issue issue) {
        Map<String, Object> created = linksBeingCreated(issue);
        List<Issue> issues = new ArrayList<>();
        if (created != null) {
            // No "issues" entry means no issues; keys that don't resolve to an issue are skipped.
            for (String key : (Collection<String>) created.getOrDefault("issues", Collections.emptyList())) {
                Issue linked = issueManager.getIssueObject(key);
                if (linked != null) {
                    issues.add(linked);
                }
            }
        }
        return issues;
    }

    // ---- related issues

    /** Every issue linked to the issue, either way, and its sub-tasks and parent. */
    public static List<Issue> getAllLinkedIssues(IssueLinkManager issueLinkManager, IssueManager issueManager, Issue issue,
                                                 boolean includeNewLinks, boolean includeExistingLinks) {
        // Insertion order is kept, and an issue linked several ways appears once.
        Set<Issue> issues = new LinkedHashSet<>();
        if (includeExistingLinks) {
            issueLinkManager.getOutwardLinks(issue.getId()).forEach(l -> issues.add(l.getDestinationObject()));
            issueLinkManager.getInwardLinks(issue.getId()).forEach(l -> issues.add(l.getSourceObject()));
        }
        if (includeNewLinks) {
            issues.addAll(issuesBeingLinked(issueManager, issue));
        }
        // Drops link ends that could not be loaded.
        issues.remove(null);
        return new ArrayList<>(issues);
    }

    /** The issues related through one link type in one direction (sub-tasks and parent for -1000). */
    public static Collection<Issue> getLinkedIssues(IssueLinkManager issueLinkManager, IssueManager issueManager, Issue issue,
                                                    IssueRelationType relationType, boolean includeNewLinks, boolean includeExistingLinks) {
        if (relationType.isAnyLink()) {
            return getAllLinkedIssues(issueLinkManager, issueManager, issue, includeNewLinks, includeExistingLinks);
        }
        Set<Issue> issues = new LinkedHashSet<>();
        Long typeId = relationType.getLinkTypeId();
        Direction direction = relationType.getDirection();
        // Sub-task relation: outward (or either) gives the sub-tasks, inward (or either) the
        // parent; links being created are never included.
        if (typeId != null && typeId == IssueRelationType.SUBTASK_LINK_TYPE_ID) {
            if (includeExistingLinks && direction != Direction.IN) {
                issues.addAll(issue.getSubTaskObjects());
            }
            if (includeExistingLinks && direction != Direction.OUT && issue.getParentObject() != null) {
                issues.add(issue.getParentObject());
            }
            return new ArrayList<>(issues);
        }
        if (includeExistingLinks) {
            if (direction != Direction.IN) {
                issueLinkManager.getOutwardLinks(issue.getId()).stream()
                        .filter(l -> typeId == null || typeId.equals(l.getLinkTypeId())).forEach(l -> issues.add(l.getDestinationObject()));
            }
            if (direction != Direction.OUT) {
                issueLinkManager.getInwardLinks(issue.getId()).stream()
                        .filter(l -> typeId == null || typeId.equals(l.getLinkTypeId())).forEach(l -> issues.add(l.getSourceObject()));
            }
        }
        // New links count only when the type and direction being created match the relation.
        if (includeNewLinks && relationType.matchesDirection(getIssueLinkTypeBeingCreated(issue), getIssueLinkDirectionBeingCreated(issue))) {
            issues.addAll(issuesBeingLinked(issueManager, issue));
        }
        issues.remove(null);
        return new ArrayList<>(issues);
    }

    /** The issues linked through the link type whose inward or outward text is linkTypeName (null: every link). */
    public static List<Issue> getLinkedIssuesByDirectionName(IssueLinkManager issueLinkManager, IssueLinkTypeManager issueLinkTypeManager,
                                                             IssueManager issueManager, Issue issue, String linkTypeName,
                                                             boolean includeNewLinks, boolean includeExistingLinks) {
        if (linkTypeName == null) {
            return getAllLinkedIssues(issueLinkManager, issueManager, issue, includeNewLinks, includeExistingLinks);
        }
        Set<Issue> issues = new LinkedHashSet<>();
        // The list holds the sub-task pseudo type and the non-system types; a symmetric type whose
        // text matches is searched both ways.
        for (IssueLinkType type : getIssueLinkTypes(issueLinkTypeManager)) {
            if (linkTypeName.equals(type.getOutward())) {
                issues.addAll(getLinkedIssues(issueLinkManager, issueManager, issue,
                        new IssueRelationType("outward:" + type.getId(), issueLinkTypeManager), includeNewLinks, includeExistingLinks));
            }
            if (linkTypeName.equals(type.getInward())) {
                issues.addAll(getLinkedIssues(issueLinkManager, issueManager, issue,
                        new IssueRelationType("inward:" + type.getId(), issueLinkTypeManager), includeNewLinks, includeExistingLinks));
            }
        }
        // System link types are matched here; when both texts match, only the outward direction is
        // searched.
        for (IssueLinkType type : issueLinkTypeManager.getIssueLinkTypes(false)) {
            if (type.isSystemLinkType() && (linkTypeName.equals(type.getOutward()) || linkTypeName.equals(type.getInward()))) {
                issues.addAll(getLinkedIssues(issueLinkManager, issueManager, issue, new IssueRelationType(
                        (linkTypeName.equals(type.getOutward()) ? "outward:" : "inward:") + type.getId(), issueLinkTypeManager),
                        includeNewLinks, includeExistingLinks));
            }
        }
        return new ArrayList<>(issues);
    }

    /** The links of one type on one side of the issue: stored ones, and those being created (not stored yet, no id). */
    public static List<IssueLink> getIssueLinks(IssueLinkManager issueLinkManager, IssueLinkTypeManager issueLinkTypeManager,
                                                IssueManager issueManager, Issue issue, Long linkTypeId, boolean inward,
                                                boolean includeNewLinks, boolean includeExistingLinks) {
        List<IssueLink> links = new ArrayList<>();
        if (includeExistingLinks) {
            (inward ? issueLinkManager.getInwardLinks(issue.getId()) : issueLinkManager.getOutwardLinks(issue.getId())).stream()
                    .filter(l -> linkTypeId == null || linkTypeId.equals(l.getLinkTypeId())).forEach(links::add);
        }
        IssueLinkType typeBeingCreated = getIssueLinkTypeBeingCreated(issue);
        if (includeNewLinks && typeBeingCreated != null && (linkTypeId == null || linkTypeId.equals(typeBeingCreated.getId()))
                && getIssueLinkDirectionBeingCreated(issue) == (inward ? Direction.IN : Direction.OUT)) {
            for (Issue other : issuesBeingLinked(issueManager, issue)) {
                // A link being created is built from an unsaved row, so it has no id.
                GenericValue row = new GenericValue(new ModelEntity("IssueLink"));
                row.set("linktype", typeBeingCreated.getId());
                // Inward: the other issue is the source and this issue the destination.
                row.set("source", inward ? other.getId() : issue.getId());
                row.set("destination", inward ? issue.getId() : other.getId());
                links.add(new IssueLinkImpl(row, issueLinkTypeManager, issueManager));
            }
        }
        return links;
    }

    /**
     * The issues related to the issue by the relation type, in order, at most max of them: linked issues, the
     * issues a Groovy script returns (issues or issue keys), or the issues a JQL template finds.
     */
    public static Stream<Issue> relatedIssuesStream(IssueLinkManager issueLinkManager, IssueManager issueManager, Issue issue,
                                                    IssueRelationType relationType, boolean includeNewLinks, boolean includeExistingLinks,
                                                    Map transientVars, String label, Issue originalIssue, ScriptManager scriptManager,
                                                    SearchService searchService, int max, ApplicationUser user) {
        if (relationType.isJql()) {
            // The template is rendered with issue, originalIssue and transientVars, then searched
            // as the user, at most max issues.
            String jql = new GroovyExpression(relationType.getScript(), label, scriptManager)
                    .addIssueVariable("issue", issue).addIssueVariable("originalIssue", originalIssue)
                    .addVariable("transientVars", transientVars).evalTemplate();
            return StreamSupport.stream(new IssueSearchSpliterator(searchService, user, jql, max, issue), false);
        }
        if (relationType.isGroovy()) {
            // eval() binds no change map, so the script cannot change issues through the extension
            // methods.
            Object result = new GroovyExpression(relationType.getScript(), label, scriptManager)
                    .addIssueVariable("issue", issue).addIssueVariable("originalIssue", originalIssue)
                    .addVariable("transientVars", transientVars).eval();
            return toIssues(issueManager, result).stream().limit(max);
        }
        return getLinkedIssues(issueLinkManager, issueManager, issue, relationType, includeNewLinks, includeExistingLinks)
                .stream().limit(max);
    }

    /** A script's result as issues: an issue, an issue key, or a collection or array of them. */
    private static List<Issue> toIssues(IssueManager issueManager, Object result) {
        if (result == null) {
            return Collections.emptyList();
        }
        Collection<?> items = result instanceof Collection ? (Collection<?>) result
                : result instanceof Object[] ? Arrays.asList((Object[]) result) : Collections.singletonList(result);
        List<Issue> issues = new ArrayList<>();
        for (Object item : items) {
            // Keys are trimmed. A null item or a key that finds no issue fails the whole relation
            // instead of being skipped.
            Issue found = item instanceof Issue ? (Issue) item : item == null ? null : issueManager.getIssueObject(item.toString().trim());
            if (found == null) {
                throw new IllegalArgumentException("The issue relation script returned something that is not an issue: " + item);
            }
            issues.add(found);
        }
        // Duplicates are dropped by Issue equality, keeping the first occurrence's order.
        return issues.stream().distinct().collect(Collectors.toList());
    }
}
