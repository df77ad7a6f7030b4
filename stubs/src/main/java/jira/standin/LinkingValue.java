// Stand-in for the value of Jira's issue links field on a transition screen (the plug-in's host), written for this project from its callers.
package jira.standin;

import com.atlassian.jira.bc.issue.link.IssueLinkService;
import com.atlassian.jira.exception.CreateException;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.IssueLinksSystemField;
import com.atlassian.jira.issue.link.Direction;
import com.atlassian.jira.issue.link.IssueLinkType;
import com.atlassian.jira.user.ApplicationUser;

import java.util.HashMap;
import java.util.List;

/**
 * The links a transition screen makes, in the issue's modified "issuelinks" field until the issue is stored: Jira's
 * IssueLinkingValue, also read as a map (LinkUtil): "linkType", "direction" (from the issue) and "issues" (keys).
 */
class LinkingValue extends HashMap<String, Object> implements IssueLinksSystemField.IssueLinkingValue {
    private final IssueLinkType type;
    private final Direction direction;
    private final String description;
    private final List<String> keys;

    LinkingValue(IssueLinkType type, String description, List<String> keys) {
        this.type = type;
        this.direction = description.equals(type.getOutward()) ? Direction.OUT : Direction.IN;
        this.description = description;
        this.keys = keys;
        put("linkType", type);
        put("direction", direction);
        put("issues", keys);
    }

    @Override
    public IssueLinkService.AddIssueLinkValidationResult getValidationResult() {
        return new IssueLinkService.AddIssueLinkValidationResult(description, keys);
    }

    /** Makes the links once the issue is stored, as Jira's issue links field does. */
    void createLinks(Links links, Issues issues, Issue issue, ApplicationUser user) throws CreateException {
        for (String key : keys) {
            Long other = issues.getIssueObject(key).getId();
            if (direction == Direction.OUT) {
                links.createIssueLink(issue.getId(), other, type.getId(), null, user);
            } else {
                links.createIssueLink(other, issue.getId(), type.getId(), null, user);
            }
        }
    }
}
