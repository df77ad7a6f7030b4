/*
 * Moves the plugin's shared Groovy scripts in and out of a global configuration snapshot as JSON.
 * Export reads the raw stored scripts, runs each script's code through the workflow participant
 * handler with the export context, wraps them in GlobalConfiguration and serializes that,
 * returning nothing when there are no scripts. Import parses the JSON back, passes each script's
 * code through the handler's import transform, and saves it under its key with its description and
 * modified value. Delete removes each listed script by name. One participant handler, built in the
 * constructor from the Jira managers, serves both export and import.
 */
package com.fenvedex.jmwe.spi;

import com.atlassian.jira.bc.project.component.ProjectComponentManager;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.issue.link.IssueLinkTypeManager;
import com.atlassian.jira.user.util.UserManager;
import com.botronsoft.cmj.spi.configuration.ExportContext;
import com.botronsoft.cmj.spi.configuration.ImportContext;
import com.botronsoft.cmj.spi.configuration.global.GlobalConfigurationHandler;
import com.fenvedex.groovy.models.SharedScriptModel;
import com.fenvedex.groovy.storage.SharedScript;
import com.fenvedex.groovy.storage.SharedScriptStorage;
import com.fenvedex.jmwe.rest.SharedScriptsApi;

import java.io.IOException;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.map.ObjectMapper;

public class JMWEGlobalConfigurationHandler implements GlobalConfigurationHandler {

    private final SharedScriptStorage sharedScriptStorage;

    /**
     * Built here rather than injected, and shared by the export and import paths.
     */
    private final JMWEWorkflowParticipantHandler jmweWorkflowParticipantHandler;

    /**
     * The Jira managers are only handed on to the participant handler; this class keeps none of
     * them.
     */
    public JMWEGlobalConfigurationHandler(SharedScriptStorage sharedScriptStorage,
                                          ConstantsManager constantsManager,
                                          FieldManager fieldManager,
                                          IssueLinkTypeManager issueLinkTypeManager,
                                          UserManager userManager,
                                          ProjectComponentManager componentManager) {
        this.sharedScriptStorage = sharedScriptStorage;

        jmweWorkflowParticipantHandler = new JMWEWorkflowParticipantHandler(
                constantsManager,
                fieldManager,
                issueLinkTypeManager,
                userManager,
                componentManager
        );
    }

    @Override
    public Optional<String> exportConfiguration(ExportContext exportContext) {
        GlobalConfiguration config = new GlobalConfiguration();

        List<SharedScript> sharedScripts = sharedScriptStorage.getRawSharedScripts();
        // With an empty list the setter is never called, so sharedScripts stays null and isEmpty
        // reports true.
        if (sharedScripts.size() > 0) {
            for (SharedScript sharedScript : sharedScripts) {
                // Runs once per script, in storage order, before the list is converted for
                // serialization.
                jmweWorkflowParticipantHandler.transformGroovyScriptForExport(sharedScript.getScript(), exportContext);
            }

            config.setGlobalConfiguration(sharedScripts);
        }

        // Returning empty means no JSON is produced for a configuration with zero scripts.
        if (config.isEmpty()) {
            return Optional.empty();
        }

        // Jackson writes the object through its getters; isEmpty is kept out by @JsonIgnore, so
        // only the script list appears.
        ObjectMapper mapper = new ObjectMapper();
        try {
            String value = mapper.writeValueAsString(config);
            return Optional.of(value);
        } catch (IOException e) {
            // IOException is checked, so it is rethrown unchecked to fit the interface signature.
            throw new RuntimeException(e);
        }
    }

    @Override
    public void importConfiguration(String configStr, ImportContext importContext) {
        ObjectMapper mapper = new ObjectMapper();
        try {
            // Any parse failure surfaces as IOException and is rethrown unchecked below.
            GlobalConfiguration config = mapper.readValue(configStr, GlobalConfiguration.class);

            // A payload without a script list yields null here, and nothing is saved.
            if (config.getSharedScripts() != null) {
                for (SharedScriptsApi.SharedScriptElem sharedScriptElem : config.getSharedScripts()) {
                    // Each script is saved with its code after the import transform; key,
                    // description and modified value pass through unchanged.
                    sharedScriptStorage.saveSharedScript(
                            sharedScriptElem.getKey(),
                            jmweWorkflowParticipantHandler.transformGroovyScriptForImport(sharedScriptElem.getCode(), importContext),
                            sharedScriptElem.getDescription(),
                            sharedScriptElem.getModified()
                    );
                }
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void deleteConfiguration() {
        // Works from the model list and deletes by each model's name, one call per script.
        for (SharedScriptModel model : sharedScriptStorage.getSharedScripts()) {
            sharedScriptStorage.deleteSharedScript(model.getName());
        }
    }

    /**
     * Serialized wrapper around the script list; the same shape is written on export and read on
     * import.
     */
    @XmlRootElement
    public static class GlobalConfiguration {

        @XmlElement
        private List<SharedScriptsApi.SharedScriptElem> sharedScripts;

        /**
         * Converts each stored SharedScript into a SharedScriptElem through that class's
         * constructor, keeping the order.
         */
        public void setGlobalConfiguration(List<SharedScript> sharedScripts) {
            this.sharedScripts = sharedScripts.stream()
                    .map(SharedScriptsApi.SharedScriptElem::new)
                    .collect(Collectors.toList());
        }

        public List<SharedScriptsApi.SharedScriptElem> getSharedScripts() {
            return sharedScripts;
        }

        /**
         * Excluded from both XML and JSON output so the check does not show up as a property.
         * Example: no scripts gives a null list, which makes this return true.
         */
        @XmlTransient
        @JsonIgnore
        public boolean isEmpty() {
            return sharedScripts == null || sharedScripts.isEmpty();
        }
    }
}
