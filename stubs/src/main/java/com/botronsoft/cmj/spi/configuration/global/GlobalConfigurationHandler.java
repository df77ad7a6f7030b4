// Stand-in for Configuration Manager for Jira's SPI GlobalConfigurationHandler (the plug-in's host), written for this project from its callers.
package com.botronsoft.cmj.spi.configuration.global;

import com.botronsoft.cmj.spi.configuration.ExportContext;
import com.botronsoft.cmj.spi.configuration.ImportContext;

import java.util.Optional;

/** An app's global configuration in a snapshot: exported as a string, imported from it, deleted before a deployment. */
public interface GlobalConfigurationHandler {
    Optional<String> exportConfiguration(ExportContext exportContext);

    void importConfiguration(String configuration, ImportContext importContext);

    void deleteConfiguration();
}
