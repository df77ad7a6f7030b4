/*
 * Web action that adds a validator to a shared validator, or replaces one inside it. doDefault
 * resolves the validator module by its key and either shows its parameter form or, when the module
 * declares no input-parameters resource, saves at once. getDescriptorHtml renders the form, blank
 * for a new validator or pre-filled from the stored configuration when validatorId is set.
 * doExecute builds a validator descriptor from the request parameters, serialises it to XML, and
 * places the resulting model in the loaded shared validator. It saves the whole shared validator
 * and redirects to its editor.
 */
package com.fenvedex.jmwe.webwork;

import com.atlassian.jira.plugin.workflow.AbstractWorkflowModuleDescriptor;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.atlassian.plugin.elements.ResourceDescriptor;
import com.atlassian.sal.api.websudo.WebSudoRequired;
import com.fenvedex.jmwe.actions.JMWEWorkflowDescriptorUtil;
import com.fenvedex.jmwe.sharedextensions.models.SharedValidatorModel;
import com.fenvedex.jmwe.sharedextensions.models.ValidatorModel;
import com.fenvedex.jmwe.sharedextensions.services.SharedValidatorStorageService;
import com.opensymphony.workflow.loader.AbstractDescriptor;
import com.opensymphony.workflow.loader.ValidatorDescriptor;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;

import webwork.action.ActionContext;

@WebSudoRequired
@SupportedMethods({ RequestMethod.GET, RequestMethod.POST })
public class AddValidatorPage extends JiraWebActionSupport {

    // Id of the shared validator being edited; it stays 0 if the request does not set it.
    private int sharedValidatorId;
    // Null when adding; otherwise the id of the validator to replace and to pre-fill the form
    // from.
    private Integer validatorId;
    private String pluginModuleKey;
    // Set only in doDefault and read by getDescriptorHtml, so doDefault must have run in the same
    // request first.
    private AbstractWorkflowModuleDescriptor descriptor;
    private SharedValidatorStorageService sharedValidatorStorageService;

    public AddValidatorPage(SharedValidatorStorageService sharedValidatorStorageService) {
        this.sharedValidatorStorageService = sharedValidatorStorageService;
    }

    @Override
    protected String doExecute() throws Exception {
        Map<String, Object> parameters = new HashMap<>(ActionContext.getParameters());
        // A copy of the request parameters without the Add entry, so that entry isn't stored as a
        // validator argument.
        parameters.remove("Add");

        AbstractWorkflowModuleDescriptor abstractDescriptor = JMWEWorkflowDescriptorUtil.getValidatorModuleDescriptor(pluginModuleKey);
        ValidatorDescriptor validatorDescriptor = JMWEWorkflowDescriptorUtil.createValidatorDescriptor(parameters, abstractDescriptor);
        String validatorConfiguration = JMWEWorkflowDescriptorUtil.descriptorToXML(validatorDescriptor);
        ValidatorModel newModel = new ValidatorModel(validatorId, pluginModuleKey, validatorConfiguration, sharedValidatorId);

        SharedValidatorModel sharedValidator = sharedValidatorStorageService.getById(sharedValidatorId);
        // An edit removes the first validator with the same id and then appends the new model, so
        // the edited validator ends up last. An id with no match simply adds the model.
        if (validatorId != null) {
            sharedValidator.getValidators().stream()
                    .filter(x -> Objects.equals(x.getId(), this.validatorId))
                    .findFirst()
                    .map(sharedValidator.getValidators()::remove);
        }
        sharedValidator.getValidators().add(newModel);
        // Saves the shared validator together with its whole validator list.
        sharedValidatorStorageService.upsert(sharedValidator);

        setReturnUrl(this.getReturnUrl());
        return getRedirect("not used");
    }

    @Override
    public String doDefault() throws Exception {
        this.descriptor = JMWEWorkflowDescriptorUtil.getValidatorModuleDescriptor(pluginModuleKey);
        ResourceDescriptor parametersResourceDescriptor = getParametersResourceDescriptor(descriptor);
        // Modules with no input-parameters resource take no settings, so they are saved
        // immediately rather than showing an empty form.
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
        if (this.validatorId != null) {
            // Throws NoSuchElementException if the id is not inside this shared validator.
            ValidatorModel validatorModel = this.sharedValidatorStorageService.getById(sharedValidatorId).getValidators().stream()
                    .filter(x -> Objects.equals(x.getId(), this.validatorId))
                    .findFirst()
                    .orElseThrow(() ->
                            new NoSuchElementException("Validator with id " + this.validatorId + " was not found inside shared validator: " + this.sharedValidatorId)
                    );

            // The stored XML is parsed back into a descriptor so the edit view can show the
            // existing values.
            ValidatorDescriptor validatorDescriptor = JMWEWorkflowDescriptorUtil.getValidatorDescriptorFromConfig(validatorModel.getConfiguration());

            return descriptor.getHtml("edit-parameters", validatorDescriptor);
        }

        // A new validator is rendered with the blank input form and no descriptor.
        return descriptor.getHtml("input-parameters", (AbstractDescriptor) null);
    }

    public String getPluginModuleKey() {
        return pluginModuleKey;
    }

    public void setPluginModuleKey(String moduleKey) {
        this.pluginModuleKey = moduleKey;
    }

    public Integer getValidatorId() {
        return validatorId;
    }

    public void setValidatorId(Integer validatorId) {
        this.validatorId = validatorId;
    }

    public int getSharedValidatorId() {
        return sharedValidatorId;
    }

    public void setSharedValidatorId(int sharedValidatorId) {
        this.sharedValidatorId = sharedValidatorId;
    }

    public String getReturnUrl() {
        // Points back to the shared validator editor; for example, sharedValidatorId 3 gives
        // validatorId=3 in the query.
        return "/secure/JMWESharedValidatorEditor!Default.jspa?validatorId=" + sharedValidatorId;
    }
}
