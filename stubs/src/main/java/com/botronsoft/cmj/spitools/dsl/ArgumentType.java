// Stand-in for Configuration Manager for Jira's SPI tools ArgumentType (the plug-in's host), written for this project from its callers.
package com.botronsoft.cmj.spitools.dsl;

/** The kind of Jira object a workflow argument refers to. */
public enum ArgumentType {
    FIELD, STATUS, ISSUE_TYPE, USER, GROUP, PROJECT_ROLE, PROJECT, SECURITY_LEVEL
}
