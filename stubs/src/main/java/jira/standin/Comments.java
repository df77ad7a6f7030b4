// Stand-in for Jira's CommentManager (the plug-in's host), written for this project from its callers.
package jira.standin;

import com.atlassian.jira.event.issue.IssueEvent;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.comments.Comment;
import com.atlassian.jira.issue.comments.CommentManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

/**
 * The comments of every issue, oldest first; a comment's properties go to the comment property service. A comment made
 * with dispatchEvent publishes "Issue Commented", as Jira does.
 */
public class Comments implements CommentManager {
    private final AtomicLong ids = new AtomicLong(10000);
    private final List<CommentImpl> comments = new ArrayList<>();
    private final Issues issues;
    private final EntityProperties commentProperties;

    public Comments(Issues issues, EntityProperties commentProperties) {
        this.issues = issues;
        this.commentProperties = commentProperties;
    }

    class CommentImpl implements Comment {
        private final Long id;
        private final Long issueId;
        private final String body;
        private final ApplicationUser author;
        private final String groupLevel;
        private final Long roleLevelId;
        private final Date created;

        CommentImpl(Long id, Long issueId, String body, ApplicationUser author, String groupLevel, Long roleLevelId, Date created) {
            this.id = id;
            this.issueId = issueId;
            this.body = body;
            this.author = author;
            this.groupLevel = groupLevel;
            this.roleLevelId = roleLevelId;
            this.created = created;
        }

        public Long getId() {
            return id;
        }

        public Issue getIssue() {
            return issues.getIssueObject(issueId);
        }

        public String getBody() {
            return body;
        }

        public ApplicationUser getAuthorApplicationUser() {
            return author;
        }

        public Date getCreated() {
            return created;
        }

        public String getGroupLevel() {
            return groupLevel;
        }

        public Long getRoleLevelId() {
            return roleLevelId;
        }

        @Override
        public String toString() {
            return body;
        }
    }

    @Override
    public synchronized List<Comment> getComments(Issue issue) {
        return comments.stream().filter(c -> c.issueId.equals(issue.getId())).collect(Collectors.toList());
    }

    @Override
    public Comment create(Issue issue, ApplicationUser author, String body, boolean dispatchEvent) {
        return create(issue, author, body, null, null, new Date(), null, dispatchEvent);
    }

    @Override
    public Comment create(Issue issue, ApplicationUser author, String body, String groupLevel, Long roleLevelId, Date created,
                          Map<String, JSONObject> commentProperties, boolean dispatchEvent) {
        CommentImpl comment;
        synchronized (this) {
            comment = new CommentImpl(ids.incrementAndGet(), issue.getId(), body, author, groupLevel, roleLevelId,
                    created == null ? new Date() : created);
            comments.add(comment);
        }
        if (commentProperties != null) {
            commentProperties.forEach((key, value) -> this.commentProperties.put(comment.getId(), key, value.toString()));
        }
        if (dispatchEvent && issues.events != null) {
            // as Jira's comment manager: the "Issue Commented" event (type 6), with the comment
            issues.events.publish(new IssueEvent(issue, author, comment, null, null, new HashMap<>(), 6L));
        }
        return comment;
    }
}
