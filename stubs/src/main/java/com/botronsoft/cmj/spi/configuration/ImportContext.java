// Stand-in for Configuration Manager for Jira's SPI ImportContext (the plug-in's host), written for this project from its callers.
package com.botronsoft.cmj.spi.configuration;

/** What an app handler gets while a snapshot is deployed: the target's objects for the source's references. */
public interface ImportContext {
    ReferenceLookup getReferenceLookup();
}
