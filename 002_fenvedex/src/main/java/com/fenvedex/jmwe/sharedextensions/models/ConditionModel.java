/*
 * Holds one workflow condition for JSON exchange through Jackson: a plugin module key plus an XML
 * configuration string. Instances come from a stored ConditionTO, from a live ConditionDescriptor,
 * or from JSON via the annotated constructor. The html and isEditable properties are computed on
 * each serialization. To compute them, the configuration is parsed back into a descriptor and the
 * condition's module descriptor is asked for its view or edit-parameters HTML.
 */
package com.fenvedex.jmwe.sharedextensions.models;

import com.atlassian.jira.plugin.workflow.AbstractWorkflowModuleDescriptor;
import com.fenvedex.jmwe.actions.JMWEWorkflowDescriptorUtil;
import com.fenvedex.jmwe.sharedextensions.storage.ConditionTO;
import com.opensymphony.workflow.loader.ConditionDescriptor;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ConditionModel {
    /**
     * Null for models built from a live descriptor.
     */
    private Integer id;
    private String pluginModuleKey;
    private String configuration;
    /**
     * Zero for models built from a live descriptor; otherwise the id of the stored shared
     * condition.
     */
    private int sharedConditionId;

    @JsonCreator
    public ConditionModel(@JsonProperty("id") Integer id, @JsonProperty("pluginModuleKey") String pluginModuleKey,
                          @JsonProperty("configuration") String configuration, @JsonProperty("sharedConditionId") int sharedConditionId) {
        this.id = id;
        this.pluginModuleKey = pluginModuleKey;
        this.configuration = configuration;
        this.sharedConditionId = sharedConditionId;
    }

    public static ConditionModel from(ConditionTO conditionTO) {
        return new ConditionModel(conditionTO.getID(), conditionTO.getPluginModuleKey(),
                conditionTO.getConfiguration(), conditionTO.getSharedCondition().getID());
    }

    /**
     * Prefers the descriptor's full.module.key argument and falls back to deriving the key from
     * class.name.
     */
    public static ConditionModel from(ConditionDescriptor descriptor) {
        String moduleKey = (String)descriptor.getArgs().get("full.module.key");
        if(moduleKey == null) {
            moduleKey = JMWEWorkflowDescriptorUtil.getFullModuleKey((String)descriptor.getArgs().get("class.name"));
        } else if(moduleKey.startsWith("com.fenvedex.jmwe.jira-misc-workflow-extensions") && moduleKey.charAt(47) != ':') {
            // insert the missing separator between the plugin key and the module key
            moduleKey = "com.fenvedex.jmwe.jira-misc-workflow-extensions" + ":" + moduleKey.substring(47);
        }
        return new ConditionModel(null, moduleKey, JMWEWorkflowDescriptorUtil.descriptorToXML(descriptor), 0);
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

    public int getSharedConditionId() {
        return sharedConditionId;
    }

    /**
     * Any failure, such as unparsable configuration or an unresolvable module key, yields an error
     * string instead of HTML, so serialization still succeeds.
     */
    @JsonProperty("html")
    public String getHtml() {
        try {
            ConditionDescriptor conditionDescriptor = JMWEWorkflowDescriptorUtil.getConditionDescriptorFromConfig(configuration);
            AbstractWorkflowModuleDescriptor emptyDescriptor = JMWEWorkflowDescriptorUtil.getConditionModuleDescriptor(getPluginModuleKey());
            return emptyDescriptor.getHtml("view", conditionDescriptor);
        } catch (Exception e) {
            return "Could not parse condition configuration: " + e.getMessage();
        }
    }

    /**
     * Editable means the module renders non-empty edit-parameters HTML for this configuration; any
     * exception reports false.
     */
    @JsonProperty("isEditable")
    public boolean getIsEditable() {
        try {
            ConditionDescriptor conditionDescriptor = JMWEWorkflowDescriptorUtil.getConditionDescriptorFromConfig(configuration);
            AbstractWorkflowModuleDescriptor emptyDescriptor = JMWEWorkflowDescriptorUtil.getConditionModuleDescriptor(getPluginModuleKey());
            return !emptyDescriptor.getHtml("edit-parameters", conditionDescriptor).equals("");
        } catch (Exception ignored) {
            return false;
        }
    }
}
