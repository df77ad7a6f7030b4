// Stand-in for Configuration Manager for Jira's SPI reference collector (the plug-in's host), written for this project from its callers.
package com.botronsoft.cmj.spi.configuration;

import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.link.IssueLinkType;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.user.ApplicationUser;
import com.botronsoft.cmj.spitools.dsl.ArgumentType;

/** Records a Jira object an exported configuration refers to, under the id (or name) the configuration uses. */
public interface ReferenceCollector {
    void collectField(String id, Field field);

    void collectStatus(String id, Status status);

    void collectIssueLinkType(String id, IssueLinkType issueLinkType);

    void collectUser(String name, ApplicationUser user);

    void collectProjectComponent(String id, ProjectComponent component);

    /** A described workflow argument's value: the id, name or key ({@code by}) of an object of its type. */
    void collectArgument(ArgumentType type, String by, String value);
}
