/*
 * Post-function data carried as JSON, held in public fields for id, module key, configuration,
 * order and owning action id. It is built from stored or draft transfer objects, which supply the
 * action's id. It can also be built from a workflow FunctionDescriptor, in which case id and
 * action id stay null and the configuration is the descriptor serialized to XML. The html and
 * isEditable JSON properties are recomputed on every serialization by reparsing the configuration
 * and rendering the module's view or edit-parameters output through JMWEWorkflowDescriptorUtil.
 */
package com.fenvedex.jmwe.actions.models;

import com.atlassian.jira.plugin.workflow.AbstractWorkflowModuleDescriptor;
import com.fenvedex.jmwe.actions.JMWEWorkflowDescriptorUtil;
import com.fenvedex.jmwe.actions.storage.DraftPostFunctionTO;
import com.fenvedex.jmwe.actions.storage.PostFunctionTO;
import com.opensymphony.workflow.loader.FunctionDescriptor;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Unknown keys are skipped when reading, including the html and isEditable values that the getters
 * below write.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PostFunctionModel {
    public String id;
    public String pluginModuleKey;
    public String configuration;
    public int order;
    public String actionId;

    @JsonCreator
    public PostFunctionModel(@JsonProperty("id") String id, @JsonProperty("pluginModuleKey") String pluginModuleKey,
                             @JsonProperty("configuration") String configuration, @JsonProperty("order") int order,
                             @JsonProperty("actionId") String actionId) {
        this.id = id;
        this.pluginModuleKey = pluginModuleKey;
        this.configuration = configuration;
        this.order = order;
        this.actionId = actionId;
    }

    public static PostFunctionModel from(PostFunctionTO entity) {
        return new PostFunctionModel(entity.getID(), entity.getPluginModuleKey(), entity.getConfiguration(), entity.getOrder(), entity.getAction().getID());
    }

    public static PostFunctionModel from(DraftPostFunctionTO entity) {
        return new PostFunctionModel(entity.getID(), entity.getPluginModuleKey(), entity.getConfiguration(), entity.getOrder(), entity.getAction().getID());
    }

    public static PostFunctionModel from(FunctionDescriptor descriptor, int order) {
        // The explicit full.module.key argument wins. Only when it is absent is the key derived
        // from the class.name argument.
        String moduleKey = (String) descriptor.getArgs().get("full.module.key");
        if (moduleKey == null) {
            moduleKey = JMWEWorkflowDescriptorUtil.getFullModuleKey((String) descriptor.getArgs().get("class.name"));
        } else {
            // The prefix is 47 characters long, so index 47 is the character right after it. When
            // that character is not a colon, a colon is inserted: prefix plus ".x" becomes prefix
            // plus ":.x". A key equal to the bare prefix makes charAt(47) throw.
            if (moduleKey.startsWith("com.fenvedex.jmwe.jira-misc-workflow-extensions") && moduleKey.charAt(47) != ':') {
                moduleKey = "com.fenvedex.jmwe.jira-misc-workflow-extensions:" + moduleKey.substring(47);
            }
        }
        return new PostFunctionModel(null, moduleKey, JMWEWorkflowDescriptorUtil.descriptorToXML(descriptor), order, null);
    }

    public String getId() {
        return this.id;
    }

    public String getPluginModuleKey() {
        return this.pluginModuleKey;
    }

    public String getConfiguration() {
        return this.configuration;
    }

    public int getOrder() {
        return this.order;
    }

    public String getActionId() {
        return this.actionId;
    }

    /**
     * Any failure in parsing or rendering is returned as message text, so serializing the model
     * never fails on a bad configuration.
     */
    @JsonProperty("html")
    public String getHtml() {
        try {
            FunctionDescriptor functionDescriptor = JMWEWorkflowDescriptorUtil.getFunctionDescriptorFromConfig(configuration);
            AbstractWorkflowModuleDescriptor emptyDescriptor = JMWEWorkflowDescriptorUtil.getFunctionModuleDescriptor(getPluginModuleKey());
            return emptyDescriptor.getHtml("view", functionDescriptor);
        } catch (Exception e) {
            return "Could not parse post-function configuration: " + e.getMessage();
        }
    }

    @JsonProperty("isEditable")
    public boolean getIsEditable() {
        try {
            FunctionDescriptor functionDescriptor = JMWEWorkflowDescriptorUtil.getFunctionDescriptorFromConfig(configuration);
            AbstractWorkflowModuleDescriptor emptyDescriptor = JMWEWorkflowDescriptorUtil.getFunctionModuleDescriptor(getPluginModuleKey());
            // Editable means the edit-parameters output is non-empty text. Any exception counts as
            // not editable.
            return !emptyDescriptor.getHtml("edit-parameters", functionDescriptor).equals("");
        } catch (Exception e) {
            return false;
        }
    }
}
