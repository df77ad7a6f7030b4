// Stand-in for Configuration Manager for Jira's SPI workflow participant handler (the plug-in's host), written for this project from its callers.
package com.botronsoft.cmj.spi.configuration.workflow;

import com.botronsoft.cmj.spi.configuration.ExportContext;
import com.botronsoft.cmj.spi.configuration.ImportContext;

import java.util.Map;

/** The arguments of an app's workflow conditions, validators and post-functions, as a snapshot carries them. */
public interface WorkflowParticipantHandler {
    Map<String, String> transformArgumentsForExport(String className, Map<String, String> args, ExportContext exportContext);

    Map<String, String> transformArgumentsForImport(String className, Map<String, String> args, ImportContext importContext);
}
