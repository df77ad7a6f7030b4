// Stand-in for Configuration Manager for Jira's SPI reference lookup (the plug-in's host), written for this project from its callers.
package com.botronsoft.cmj.spi.configuration;

import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.link.IssueLinkType;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.user.ApplicationUser;
import com.botronsoft.cmj.spitools.dsl.ArgumentType;

import java.util.Optional;

/** The target's object for a reference collected in the source (by the id or name it was collected under). */
public interface ReferenceLookup {
    Optional<Field> lookupField(String id);

    Optional<Status> lookupStatus(String id);

    Optional<IssueLinkType> lookupIssueLinkType(String id);

    Optional<ApplicationUser> lookupUser(String name);

    Optional<ProjectComponent> lookupProjectComponent(String id);

    /** The target's id, name or key ({@code by}) for a described workflow argument's value in the source. */
    Optional<String> lookupArgument(ArgumentType type, String by, String value);
}
