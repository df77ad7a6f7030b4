/*
 * Web action that adds a condition to a shared condition, or replaces one inside it. doDefault
 * resolves the condition module by its key and either shows its parameter form or, when the module
 * declares no input-parameters resource, saves at once. getDescriptorHtml renders that form, blank
 * for a new condition or pre-filled for an existing one. doExecute turns the submitted request
 * parameters into a condition descriptor and stores its XML in a model. It then puts the model
 * into the loaded shared condition and saves the whole shared condition before redirecting to its
 * editor.
 */
package com.fenvedex.jmwe.webwork;

import com.atlassian.jira.plugin.workflow.AbstractWorkflowModuleDescriptor;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.atlassian.plugin.elements.ResourceDescriptor;
import com.atlassian.sal.api.websudo.WebSudoRequired;
import com.fenvedex.jmwe.actions.JMWEWorkflowDescriptorUtil;
import com.fenvedex.jmwe.sharedextensions.models.ConditionModel;
import com.fenvedex.jmwe.sharedextensions.models.SharedConditionModel;
import com.fenvedex.jmwe.sharedextensions.services.SharedConditionStorageService;
import com.opensymphony.workflow.loader.AbstractDescriptor;
import com.opensymphony.workflow.loader.ConditionDescriptor;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;

import webwork.action.ActionContext;

@WebSudoRequired
@SupportedMethods({ RequestMethod.GET, RequestMethod.POST })
public class AddConditionPage extends JiraWebActionSupport {

    // Id of the shared condition being edited; it stays 0 if the request does not set it.
    private int sharedConditionId;
    // Null when adding a new condition; otherwise the id of the condition to replace and to
    // pre-fill the form from.
    private Integer conditionId;
    private String pluginModuleKey;
    // Set only by doDefault. getDescriptorHtml reads it, so doDefault must have run in the same
    // request first.
    private AbstractWorkflowModuleDescriptor descriptor;
    private SharedConditionStorageService sharedConditionStorageService;

    public AddConditionPage(SharedConditionStorageService sharedConditionStorageService) {
        this.sharedConditionStorageService = sharedConditionStorageService;
    }

    @Override
    protected String doExecute() throws Exception {
        Map<String, Object> parameters = new HashMap<>(ActionContext.getParameters());
        // Works on a copy so the request's own map is untouched. The Add entry is dropped so it
        // doesn't become a condition argument.
        parameters.remove("Add");

        AbstractWorkflowModuleDescriptor abstractDescriptor = JMWEWorkflowDescriptorUtil.getConditionModuleDescriptor(pluginModuleKey);
        ConditionDescriptor conditionDescriptor = JMWEWorkflowDescriptorUtil.createConditionDescriptor(parameters, abstractDescriptor);
        String conditionConfiguration = JMWEWorkflowDescriptorUtil.descriptorToXML(conditionDescriptor);
        ConditionModel newModel = new ConditionModel(conditionId, pluginModuleKey, conditionConfiguration, sharedConditionId);

        SharedConditionModel sharedCondition = sharedConditionStorageService.getById(sharedConditionId);
        // Replaces by removing the first condition with the same id and then appending, so an
        // edited condition moves to the end of the list. An id that matches nothing just adds the
        // new model.
        if (conditionId != null) {
            sharedCondition.getConditions().stream()
                    .filter(x -> Objects.equals(x.getId(), this.conditionId))
                    .findFirst()
                    .map(sharedCondition.getConditions()::remove);
        }
        sharedCondition.getConditions().add(newModel);
        // The whole shared condition, with its full condition list, is written back in one call.
        sharedConditionStorageService.upsert(sharedCondition);

        setReturnUrl(this.getReturnUrl());
        return getRedirect("not used");
    }

    @Override
    public String doDefault() throws Exception {
        this.descriptor = JMWEWorkflowDescriptorUtil.getConditionModuleDescriptor(pluginModuleKey);
        ResourceDescriptor parametersResourceDescriptor = getParametersResourceDescriptor(descriptor);
        // No input-parameters resource means the module has nothing to configure, so it is saved
        // straight away with the request's parameters instead of showing a form.
        if (parametersResourceDescriptor == null) {
            return this.doExecute();
        }

        return INPUT;
    }

    private ResourceDescriptor getParametersResourceDescriptor(AbstractWorkflowModuleDescriptor descriptor) {
        Collection<ResourceDescriptor> resourceDescriptors = descriptor.getResourceDescriptors();
        for (ResourceDescriptor resourceDescriptor : resourceDescriptors) {
            if ("input-parameters".equals(resourceDescriptor.getName())) {
                return resourceDescriptor;
            }
        }
        return null;
    }

    public String getDescriptorHtml() {
        if (this.conditionId != null) {
            // Throws NoSuchElementException when the id is not in the shared condition, rather
            // than rendering an empty edit form.
            ConditionModel conditionModel = this.sharedConditionStorageService.getById(sharedConditionId).getConditions().stream()
                    .filter(x -> Objects.equals(x.getId(), this.conditionId))
                    .findFirst()
                    .orElseThrow(() ->
                            new NoSuchElementException("Condition with id " + this.conditionId + " was not found inside shared condition: " + this.sharedConditionId)
                    );

            ConditionDescriptor conditionDescriptor = JMWEWorkflowDescriptorUtil.getConditionDescriptorFromConfig(conditionModel.getConfiguration());

            // The stored XML is parsed back into a descriptor so the edit view shows the current
            // values.
            return descriptor.getHtml("edit-parameters", conditionDescriptor);
        }

        // A new condition gets the blank input form with no descriptor.
        return descriptor.getHtml("input-parameters", (AbstractDescriptor) null);
    }

    public String getPluginModuleKey() {
        return pluginModuleKey;
    }

    public void setPluginModuleKey(String moduleKey) {
        this.pluginModuleKey = moduleKey;
    }

    public Integer getConditionId() {
        return conditionId;
    }

    public void setConditionId(Integer conditionId) {
        this.conditionId = conditionId;
    }

    public int getSharedConditionId() {
        return sharedConditionId;
    }

    public void setSharedConditionId(int sharedConditionId) {
        this.sharedConditionId = sharedConditionId;
    }

    public String getReturnUrl() {
        // Returns to the shared condition editor; for example, sharedConditionId 7 ends the URL
        // with conditionId=7.
        return "/secure/JMWESharedConditionEditor!Default.jspa?conditionId=" + sharedConditionId;
    }
}
