// Stand-in for Configuration Manager for Jira's SPI ExportContext (the plug-in's host), written for this project from its callers.
package com.botronsoft.cmj.spi.configuration;

/** What an app handler gets while a snapshot is made: where to report the Jira objects its configuration refers to. */
public interface ExportContext {
    ReferenceCollector getReferenceCollector();
}
