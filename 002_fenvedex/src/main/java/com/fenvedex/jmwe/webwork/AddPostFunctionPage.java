/*
 * Web action that adds or edits a draft post function of a shared, event-based or scheduled
 * action, whose type and id come from prefixActionId in the base class. doDefault loads the
 * function module by key and, when draftPostFunctionId is set, parses the stored draft
 * configuration so the form is pre-filled. Without an input-parameters resource it saves
 * immediately. doExecute builds a function descriptor from the request parameters, stores its XML
 * with the chosen position through PostFunctionService.upsertDraft, and redirects back to the
 * action editor.
 */
package com.fenvedex.jmwe.webwork;

import com.atlassian.jira.plugin.workflow.AbstractWorkflowModuleDescriptor;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.plugin.elements.ResourceDescriptor;
import com.atlassian.sal.api.websudo.WebSudoRequired;
import com.fenvedex.jmwe.actions.JMWEWorkflowDescriptorUtil;
import com.fenvedex.jmwe.actions.models.PostFunctionModel;
import com.fenvedex.jmwe.actions.services.ActionManager;
import com.fenvedex.jmwe.actions.services.PostFunctionService;
import com.fenvedex.jmwe.actions.storage.DraftPostFunctionTO;
import com.opensymphony.workflow.loader.AbstractDescriptor;
import com.opensymphony.workflow.loader.FunctionDescriptor;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import webwork.action.ActionContext;

@WebSudoRequired
@SupportedMethods({RequestMethod.GET, RequestMethod.POST})
public class AddPostFunctionPage extends AbstractPostFunctionEditor {

    private String pluginModuleKey;
    private int position;

    private AbstractWorkflowModuleDescriptor descriptor;
    // Holds the parsed existing draft, if any. A non-null value switches getDescriptorHtml to the
    // edit form.
    private AbstractDescriptor functionDescriptor = null;

    private final PostFunctionService postFunctionService;
    private final ActionManager actionManager;

    public AddPostFunctionPage(PostFunctionService postFunctionService, ActionManager actionManager) {
        this.postFunctionService = postFunctionService;
        this.actionManager = actionManager;
    }

    @Override
    protected String doExecute() throws Exception {
        Map<String, String> parameters = new HashMap<>(ActionContext.getParameters());
        // Dropped so the Add entry isn't turned into a function argument.
        parameters.remove("Add");

        // Resolved again here because a form submit reaches doExecute without doDefault having
        // run. The local functionDescriptor on the next line shadows the field, so the field keeps
        // what doDefault loaded.
        descriptor =JMWEWorkflowDescriptorUtil.getFunctionModuleDescriptor(pluginModuleKey);
        FunctionDescriptor functionDescriptor = JMWEWorkflowDescriptorUtil.createFunctionDescriptor(parameters, descriptor);

        String functionConfiguration = JMWEWorkflowDescriptorUtil.descriptorToXML(functionDescriptor);

        // draftPostFunctionId is null for a new function, and the action id is the second part of
        // prefixActionId.
        PostFunctionModel newModel = new PostFunctionModel(draftPostFunctionId, pluginModuleKey, functionConfiguration, position, getActionId());

        postFunctionService.upsertDraft(newModel, this.getActionType(), this.getActionId());

        // Uses the base class URL, which is null for an unrecognised prefix.
        setReturnUrl(this.getReturnUrl());
        return getRedirect("not used");
    }

    @Override
    public String doDefault() throws Exception {
        String draftId = this.getDraftPostFunctionId();
        // When editing an existing draft, its XML configuration is parsed so the edit-parameters
        // view can show the current values.
        if (draftId != null) {
            DraftPostFunctionTO draftPostFunction = this.postFunctionService.getDraftPostFunction(draftId);
            functionDescriptor = JMWEWorkflowDescriptorUtil.getFunctionDescriptorFromConfig(draftPostFunction.getConfiguration());
        }

        descriptor = JMWEWorkflowDescriptorUtil.getFunctionModuleDescriptor(pluginModuleKey);
        ResourceDescriptor parametersResourceDescriptor = getParametersResourceDescriptor(descriptor);
        // Nothing to configure, so the draft is saved at once instead of showing a form.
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

    @Override
    public String getDescriptorHtml() {
        if (this.functionDescriptor == null) {
            return descriptor.getHtml("input-parameters", (AbstractDescriptor) null);
        }
        return descriptor.getHtml("edit-parameters", functionDescriptor);
    }

    public String getPluginModuleKey() {
        return pluginModuleKey;
    }

    public void setPluginModuleKey(String moduleKey) {
        this.pluginModuleKey = moduleKey;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }
}
