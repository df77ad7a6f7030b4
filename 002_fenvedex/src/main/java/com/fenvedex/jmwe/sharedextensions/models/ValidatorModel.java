/*
 * Carries one workflow validator as JSON: its row id, plugin module key, stored configuration and
 * owning shared validator id. It is built from a stored ValidatorTO or from a live
 * ValidatorDescriptor. On serialization it also emits rendered view HTML and an editability flag,
 * both made by turning the configuration back into a descriptor.
 */
package com.fenvedex.jmwe.sharedextensions.models;

import com.atlassian.jira.plugin.workflow.AbstractWorkflowModuleDescriptor;
import com.fenvedex.jmwe.actions.JMWEWorkflowDescriptorUtil;
import com.fenvedex.jmwe.sharedextensions.storage.ValidatorTO;
import com.opensymphony.workflow.loader.ValidatorDescriptor;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Unknown properties are ignored, so JSON this class wrote itself, which includes the computed
 * html and isEditable fields the creator does not accept, can be read back.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ValidatorModel {

    private Integer id;
    private String pluginModuleKey;
    private String configuration;
    private int sharedValidatorId;

    @JsonCreator
    public ValidatorModel(
            @JsonProperty("id") Integer id,
            @JsonProperty("pluginModuleKey") String pluginModuleKey,
            @JsonProperty("configuration") String configuration,
            @JsonProperty("sharedValidatorId") int sharedValidatorId) {
        this.id = id;
        this.pluginModuleKey = pluginModuleKey;
        this.configuration = configuration;
        this.sharedValidatorId = sharedValidatorId;
    }

    public static ValidatorModel from(ValidatorTO conditionTO) {
        return new ValidatorModel(conditionTO.getID(), conditionTO.getPluginModuleKey(),
                conditionTO.getConfiguration(), conditionTO.getSharedValidator().getID());
    }

    /**
     * Builds an unsaved model, so id is null and the shared validator id is 0; the module key
     * comes from full.module.key or, when that is absent, is derived from class.name.
     */
    public static ValidatorModel from(ValidatorDescriptor descriptor) {
        String moduleKey = (String) descriptor.getArgs().get("full.module.key");
        if (moduleKey == null) {
            moduleKey = JMWEWorkflowDescriptorUtil.getFullModuleKey(((String) descriptor.getArgs().get("class.name")));
        } else if (moduleKey.startsWith("com.fenvedex.jmwe.jira-misc-workflow-extensions")) {
            // The prefix is 47 characters long, so index 47 is the character right after it; when
            // that is not a colon, a colon is inserted there and the rest of the key follows
            // unchanged.
            if (moduleKey.charAt(47) != ':') {
                moduleKey = "com.fenvedex.jmwe.jira-misc-workflow-extensions:" + moduleKey.substring(47);
            }
        }
        return new ValidatorModel(null, moduleKey, JMWEWorkflowDescriptorUtil.descriptorToXML(descriptor), 0);
    }

    public Integer getId() {
        return id;
    }

    public String getPluginModuleKey() {
        return pluginModuleKey;
    }

    public String getConfiguration() {
        return configuration;
    }

    public int getSharedValidatorId() {
        return sharedValidatorId;
    }

    @JsonProperty("html")
    public String getHtml() {
        // A failure in parsing or module lookup becomes a message in the html text instead of an
        // exception during serialization.
        try {
            ValidatorDescriptor conditionDescriptor = JMWEWorkflowDescriptorUtil.getValidatorDescriptorFromConfig(configuration);
            AbstractWorkflowModuleDescriptor emptyDescriptor = JMWEWorkflowDescriptorUtil.getValidatorModuleDescriptor(getPluginModuleKey());
            return emptyDescriptor.getHtml("view", conditionDescriptor);
        } catch (Exception e) {
            return "Could not parse validator configuration: " + e.getMessage();
        }
    }

    @JsonProperty("isEditable")
    public boolean getIsEditable() {
        try {
            ValidatorDescriptor conditionDescriptor = JMWEWorkflowDescriptorUtil.getValidatorDescriptorFromConfig(configuration);
            AbstractWorkflowModuleDescriptor emptyDescriptor = JMWEWorkflowDescriptorUtil.getValidatorModuleDescriptor(getPluginModuleKey());
            // Editable only when the edit-parameters template renders non-empty text; any failure
            // yields false.
            return !emptyDescriptor.getHtml("edit-parameters", conditionDescriptor).equals("");
        } catch (Exception e) {
            return false;
        }
    }
}
