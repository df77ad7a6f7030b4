/*
 * Wraps an issue link together with a direction, IN or OUT, and passes every IssueLink call
 * through to the wrapped link. The change methods never modify the wrapped link. Each clones its
 * generic value, sets one column and swaps in a new IssueLinkImpl, so later getters and store()
 * act on the rebuilt link while the earlier link object is left as it was.
 */
package com.fenvedex.workflow.utils;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.link.Direction;
import com.atlassian.jira.issue.link.IssueLink;
import com.atlassian.jira.issue.link.IssueLinkImpl;
import com.atlassian.jira.issue.link.IssueLinkType;
import com.atlassian.jira.issue.link.IssueLinkTypeManager;

import java.sql.Timestamp;
import java.util.Objects;

import org.ofbiz.core.entity.GenericValue;

public class IssueLinkWithDirection implements IssueLink {

	private IssueLink issueLink;
	private Direction direction;
	
	public IssueLinkWithDirection(Issue forIssue, IssueLink issueLink) {
		this.issueLink = issueLink;
		// Direction is OUT only when the link's source is the given issue; any other link,
		// including one whose destination is not that issue either, is treated as IN.
		if (Objects.equals(issueLink.getSourceId(),forIssue.getId())) {
			this.direction = Direction.OUT;
		} else {
			this.direction = Direction.IN;
		}
	}
	
	public IssueLinkWithDirection(Direction direction, IssueLink issueLink) {
		this.issueLink = issueLink;
		this.direction = direction;
	}
	
	public Direction getDirection() {
		return direction;
	}
	
	public void changeDirection(String direction) {
		// Accepts only exact constant names such as "IN" or "OUT"; any other string makes valueOf
		// throw IllegalArgumentException.
		this.direction = Direction.valueOf(direction);
	}

	@Override
	public Long getId() {
		return issueLink.getId();
	}

	@Override
	public Long getLinkTypeId() {
		return issueLink.getLinkTypeId();
	}

	public void changeLinkTypeId(Long id) {
		// Cloning first leaves the previously wrapped link's generic value with its old link type.
		GenericValue linkGV = this.issueLink.getGenericValue().clone();
		linkGV.set("linktype", id);
		this.issueLink = new IssueLinkImpl(linkGV,
				ComponentAccessor.getComponent(IssueLinkTypeManager.class),
				ComponentAccessor.getIssueManager());
	}
	
    @Override
	public Long getSourceId() {
		return issueLink.getSourceId();
	}

	@Override
	public Long getDestinationId() {
		return issueLink.getDestinationId();
	}

	@Override
	public Long getSequence() {
		return issueLink.getSequence();
	}

	@Override
	public IssueLinkType getIssueLinkType() {
		return issueLink.getIssueLinkType();
	}

	@Override
	public Issue getSourceObject() {
		return issueLink.getSourceObject();
	}

	
	public void changeSourceObject(Issue sourceIssue) {
		GenericValue linkGV = this.issueLink.getGenericValue().clone();
		linkGV.set("source", sourceIssue.getId());
		this.issueLink = new IssueLinkImpl(linkGV,
				ComponentAccessor.getComponent(IssueLinkTypeManager.class),
				ComponentAccessor.getIssueManager());
	}
	
	public void changeDestinationObject(Issue destIssue) {
		GenericValue linkGV = this.issueLink.getGenericValue().clone();
		linkGV.set("destination", destIssue.getId());
		this.issueLink = new IssueLinkImpl(linkGV,
				ComponentAccessor.getComponent(IssueLinkTypeManager.class),
				ComponentAccessor.getIssueManager());
	}

	@Override
	public Issue getDestinationObject() {
		return issueLink.getDestinationObject();
	}

	@Override
	public boolean isSystemLink() {
		return issueLink.isSystemLink();
	}

	@Override
	public String getString(String name) {
		return issueLink.getString(name);
	}

	@Override
	public Timestamp getTimestamp(String name) {
		return issueLink.getTimestamp(name);
	}

	@Override
	public Long getLong(String name) {
		return issueLink.getLong(name);
	}

	@Override
	public GenericValue getGenericValue() {
		return issueLink.getGenericValue();
	}

	@Override
	public void store() {
		issueLink.store();
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		IssueLinkWithDirection that = (IssueLinkWithDirection) o;
		// Equality and the hash both depend on the wrapped link and the direction, and the change
		// methods replace both. A changed instance may therefore no longer equal, or hash like,
		// its earlier state.
		return issueLink.equals(that.issueLink) && direction == that.direction;
	}

	@Override
	public int hashCode() {
		return Objects.hash(issueLink, direction);
	}
	
}
