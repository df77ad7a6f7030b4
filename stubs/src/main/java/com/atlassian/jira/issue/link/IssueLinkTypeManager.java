// Stand-in for Jira's IssueLinkTypeManager (the plug-in's host), written for this project from its callers.
package com.atlassian.jira.issue.link;

import java.util.Collection;

public interface IssueLinkTypeManager {
    IssueLinkType getIssueLinkType(Long id);

    IssueLinkType getIssueLinkType(Long id, boolean excludeSystemLinks);

    Collection<IssueLinkType> getIssueLinkTypes();

    Collection<IssueLinkType> getIssueLinkTypes(boolean excludeSystemLinks);

    Collection<IssueLinkType> getIssueLinkTypesByInwardDescription(String desc);

    Collection<IssueLinkType> getIssueLinkTypesByOutwardDescription(String desc);
}
