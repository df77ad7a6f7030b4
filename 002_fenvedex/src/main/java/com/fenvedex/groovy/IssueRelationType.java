package com.fenvedex.groovy;

import com.atlassian.jira.issue.link.Direction;
import com.atlassian.jira.issue.link.IssueLinkType;
import com.atlassian.jira.issue.link.IssueLinkTypeManager;

import java.util.Objects;

/**
 * How a module finds the issues related to an issue, from its raw configuration: "*:*" (any link),
 * "groovy:&lt;script&gt;" (the issues a script returns), "jql:&lt;template&gt;" (the issues a JQL template finds), or
 * "inward|outward:&lt;link type id&gt;" (links of one type in one direction; -1000 is the sub-task relation, -2000
 * the portfolio parent relation).
 */
public class IssueRelationType {
    public static final long SUBTASK_LINK_TYPE_ID = -1000L;
    public static final long PORTFOLIO_PARENT_LINK_TYPE_ID = -2000L;

    private final String raw;
    private final IssueLinkTypeManager issueLinkTypeManager;
    private final String script;
    private final boolean jql;
    private final Direction direction;
    private final Long linkTypeId;

    public IssueRelationType(String raw, IssueLinkTypeManager issueLinkTypeManager) {
        // A null configuration means any link.
        this.raw = raw == null ? "*:*" : raw;
        this.issueLinkTypeManager = issueLinkTypeManager;
        // Prefixes are checked before splitting on ":", so a script or template may itself contain
        // colons; only the prefix is cut off.
        if (this.raw.startsWith("groovy:")) {
            script = this.raw.substring("groovy:".length());
            jql = false;
            direction = null;
            linkTypeId = null;
        } else if (this.raw.startsWith("jql:")) {
            script = this.raw.substring("jql:".length());
            jql = true;
            direction = null;
            linkTypeId = null;
        } else {
            script = null;
            jql = false;
            // Limit 2: "inward:10000" gives "inward" and "10000". A first part other than inward
            // or outward (e.g. "*") means either direction; case is ignored.
            String[] parts = this.raw.split(":", 2);
            direction = "inward".equalsIgnoreCase(parts[0]) ? Direction.IN : "outward".equalsIgnoreCase(parts[0]) ? Direction.OUT : null;
            Long id = null;
            try {
                id = parts.length > 1 ? Long.valueOf(parts[1].trim()) : null;
            } catch (NumberFormatException e) {
                // "*" or no id: links of any type
            }
            linkTypeId = id;
        }
    }

    /** The issues come from a Groovy script. */
    public boolean isGroovy() {
        return script != null && !jql;
    }

    /** The issues come from a JQL template. */
    public boolean isJql() {
        return jql;
    }

    /** Any link, in either direction. */
    public boolean isAnyLink() {
        return script == null && linkTypeId == null && direction == null;
    }

    public String getScript() {
        return script;
    }

    public Long getLinkTypeId() {
        return linkTypeId;
    }

    /** The direction asked for (null: either). */
    public Direction getDirection() {
        return direction;
    }

    public IssueLinkType getIssueLinkType() {
        return linkTypeId == null ? null : LinkUtil.getIssueLinkType(issueLinkTypeManager, linkTypeId);
    }

    /** Whether a link of this type, seen from the issue in that direction, is one this relation asks for. */
    public boolean matchesDirection(IssueLinkType issueLinkType, Direction linkDirection) {
        // Script and JQL relations never match a link.
        if (script != null) {
            return false;
        }
        // With a type asked for, a link of unknown type doesn't match.
        if (linkTypeId != null && (issueLinkType == null || !linkTypeId.equals(issueLinkType.getId()))) {
            return false;
        }
        return direction == null || direction == linkDirection;
    }

    @Override
    public boolean equals(Object o) {
        // Equal only when the raw texts are equal, so "inward:1" and "INWARD:1" differ though they
        // parse the same.
        return o instanceof IssueRelationType && raw.equals(((IssueRelationType) o).raw);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(raw);
    }

    @Override
    public String toString() {
        return raw;
    }
}
