/*
 * Backs a GET-only admin page behind web sudo that lists every extension whose class name starts
 * with this plugin's package prefix, across all workflows including drafts, as pretty-printed
 * JSON. For each workflow it builds a class-name-to-short-name map and a
 * transition-to-source-steps map, wraps them in a JmweExtensionInfoFactory, then scans each
 * transition's restriction conditions, validators and unconditional-result post functions. Each
 * match is paired with error and warning counts from ExecutionLogsService, found through a
 * correlation id built from the extension's extensionId argument and the workflow name.
 */
package com.fenvedex.jmwe.webwork.workflowextensionspage;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.plugin.workflow.AbstractWorkflowModuleDescriptor;
import com.atlassian.jira.plugin.workflow.WorkflowConditionModuleDescriptor;
import com.atlassian.jira.plugin.workflow.WorkflowFunctionModuleDescriptor;
import com.atlassian.jira.plugin.workflow.WorkflowValidatorModuleDescriptor;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.atlassian.jira.workflow.JiraWorkflow;
import com.atlassian.jira.workflow.WorkflowManager;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.sal.api.websudo.WebSudoRequired;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.google.common.annotations.VisibleForTesting;
import com.fenvedex.jmwe.logging.ExecutionLogUtils;
import com.fenvedex.jmwe.logging.services.ExecutionLogsService;
import com.opensymphony.workflow.loader.AbstractDescriptor;
import com.opensymphony.workflow.loader.ActionDescriptor;
import com.opensymphony.workflow.loader.ConditionDescriptor;
import com.opensymphony.workflow.loader.ConditionsDescriptor;
import com.opensymphony.workflow.loader.DescriptorFactory;
import com.opensymphony.workflow.loader.FunctionDescriptor;
import com.opensymphony.workflow.loader.RestrictionDescriptor;
import com.opensymphony.workflow.loader.ValidatorDescriptor;

import java.io.IOException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.codehaus.jackson.map.ObjectMapper;

@WebSudoRequired
@SupportedMethods({RequestMethod.GET})
public class WorkflowExtensionsPage extends JiraWebActionSupport {
    // Read only by getSEN.
    private final PluginLicenseManager licenseManager;
    private final WorkflowManager workflowManager;
    private final ExecutionLogsService executionLogsService;

    public WorkflowExtensionsPage(PluginLicenseManager licenseManager,
                                  ExecutionLogsService executionLogsService) {
        // The workflow manager comes from the static component accessor, not from the constructor
        // arguments.
        workflowManager = ComponentAccessor.getWorkflowManager();
        this.licenseManager = licenseManager;
        this.executionLogsService = executionLogsService;
    }

    // Returns the support entitlement number, or null when no license is defined or the license
    // carries no number.
    public String getSEN() {
        if (licenseManager.getLicense().isDefined())
            return licenseManager.getLicense().get().getSupportEntitlementNumber().getOrElse((String)null);
        else
            return null;
    }

    @Override
    protected String doExecute() throws Exception {
        // No work is done here; page data comes from getExtensionsHtml and getSEN when they are
        // called.
        return SUCCESS;
    }

    public String getExtensionsHtml() throws IOException {
        // Jackson reads each record through its public getters, so keys follow getter names, such
        // as workflowName and draftWorkflow, and the enum is written by name.
        return new ObjectMapper().writerWithDefaultPrettyPrinter().writeValueAsString(getAllExtensions());
    }

    @VisibleForTesting
    public List<JmweExtensionInfo> getAllExtensions() {
        // Each workflow appends to this one list in the order the manager returns the workflows.
        List<JmweExtensionInfo> allExtensions = new ArrayList<>();
        workflowManager.getWorkflowsIncludingDrafts()
                .forEach(x -> getExtensionsForWorkflow(x, allExtensions));
        return allExtensions;
    }

    @VisibleForTesting
    public void getExtensionsForWorkflow(JiraWorkflow workflow, List<JmweExtensionInfo> extensions) {
        Map<String, String> extensionNameMap = getExtensionNameMap();
        Map<Integer, Set<String>> transitionsFromStatuses = getTransitionsFromStatuses(workflow);
        JmweExtensionInfoFactory factory = new JmweExtensionInfoFactory
                (transitionsFromStatuses, extensionNameMap, workflow);

        workflow.getAllActions().forEach(action -> {
            // Transitions with no restriction have no conditions to scan; validators and post
            // functions are still read.
            if (action.getRestriction() != null)
                extensions.addAll(getJmweConditions(action,
                        conditionsOf(action.getRestriction()),
                        factory));
            extensions.addAll(getJmweValidators(action, factory));
            extensions.addAll(getJmwePostFunctions(action, factory));
        });
    }

    // OSWorkflow 2.7.0 keeps a restriction's conditions in the restriction itself
    private static ConditionsDescriptor conditionsOf(RestrictionDescriptor restriction) {
        // Wraps the restriction's condition list in a new ConditionsDescriptor so
        // getJmweConditions can treat the top level like any nested group.
        ConditionsDescriptor conditions = DescriptorFactory.getFactory().createConditionsDescriptor();
        conditions.setConditions(restriction.getConditions());
        return conditions;
    }

    private List<JmweExtensionInfo> getJmweValidators(ActionDescriptor actionDescriptor, JmweExtensionInfoFactory factory) {
        List<JmweExtensionInfo> validators = new ArrayList<>();
        actionDescriptor.getValidators().forEach(element -> {
            String className = (String) ((ValidatorDescriptor) element).getArgs().get("class.name");
            // Only validators from this plugin's package are reported; all others are skipped.
            if (className.startsWith("com.fenvedex.jmwe")) {
                // Errors come as the entry key and warnings as the value, matching the build
                // parameter order.
                Map.Entry<Integer, Integer> logsCount = getLogsCount((AbstractDescriptor) element, factory.getWorkflowName());
                validators.add(factory.build(((ValidatorDescriptor) element).getId(),
                        JmweExtensionInfo.ExtensionType.VALIDATOR,
                        className, actionDescriptor,
                        logsCount.getKey(), logsCount.getValue(),
                        ((ValidatorDescriptor) element).getArgs()));
            }
        });
        return validators;
    }

    private List<JmweExtensionInfo> getJmwePostFunctions(ActionDescriptor actionDescriptor,
                                                          JmweExtensionInfoFactory factory) {
        List<JmweExtensionInfo> validators = new ArrayList<>();
        // Only post functions on the unconditional result are read; those on conditional results
        // are not included.
        actionDescriptor.getUnconditionalResult().getPostFunctions().forEach(element -> {
            String className = (String) ((FunctionDescriptor) element).getArgs().get("class.name");
            // Same package prefix filter as for validators.
            if (className.startsWith("com.fenvedex.jmwe")) {
                Map.Entry<Integer, Integer> logsCount = getLogsCount((AbstractDescriptor) element, factory.getWorkflowName());
                validators.add(factory.build(((FunctionDescriptor) element).getId(),
                        JmweExtensionInfo.ExtensionType.POSTFUNCTION,
                        className, actionDescriptor,
                        logsCount.getKey(), logsCount.getValue(),
                        ((FunctionDescriptor) element).getArgs()));
            }
        });
        return validators;
    }

    private List<JmweExtensionInfo> getJmweConditions(ActionDescriptor actionDescriptor,
                                                      ConditionsDescriptor conditionsDescriptor,
                                                      JmweExtensionInfoFactory factory) {
        List<JmweExtensionInfo> conditions = new ArrayList<>();
        // Nested groups are flattened by recursion, so a restriction holding condition A and a
        // group {B, C} yields records for A, B and C in that order; the grouping itself is not
        // recorded.
        conditionsDescriptor.getConditions().forEach(element -> {
            // Nested groups are checked before single conditions; an element of neither kind is
            // ignored.
            if (element instanceof ConditionsDescriptor)
                conditions.addAll(getJmweConditions(actionDescriptor, (ConditionsDescriptor) element, factory));
            else if (element instanceof ConditionDescriptor) {
                String className = (String) ((ConditionDescriptor) element).getArgs().get("class.name");
                // Conditions outside this plugin's package add nothing, though their nested groups
                // are still walked.
                if (className.startsWith("com.fenvedex.jmwe")) {
                    Map.Entry<Integer, Integer> logsCount = getLogsCount((AbstractDescriptor) element, factory.getWorkflowName());
                    conditions.add(factory.build(((ConditionDescriptor) element).getId(),
                            JmweExtensionInfo.ExtensionType.CONDITION,
                            className, actionDescriptor,
                            logsCount.getKey(), logsCount.getValue(),
                            ((ConditionDescriptor) element).getArgs()));
                }
            }
        });
        return conditions;
    }

    private Map<String, String> getExtensionNameMap() {
        // Maps each condition, function or validator module of the plugin with this key from its
        // implementation class name to its short-name parameter; Collectors.toMap throws
        // IllegalStateException if two modules share one class.
        PluginAccessor pluginAccessor = ComponentAccessor.getPluginAccessor();
        Plugin plugin = pluginAccessor.getPlugin("com.fenvedex.jmwe.jira-misc-workflow-extensions");
        return plugin.getModuleDescriptors().stream()
                .filter(x -> x instanceof WorkflowConditionModuleDescriptor ||
                        x instanceof WorkflowFunctionModuleDescriptor ||
                        x instanceof WorkflowValidatorModuleDescriptor)
                .map(x -> (AbstractWorkflowModuleDescriptor) x)
                .collect(Collectors.toMap(
                        x -> x.getImplementationClass().getName(),
                        x -> (String) x.getParams().get("short-name")));
    }

    private Map<Integer, Set<String>> getTransitionsFromStatuses(JiraWorkflow workflow) {
        // For each transition id, collects the names of every step that offers it; a transition
        // offered from Open and In Progress maps to {Open, In Progress}.
        HashMap<Integer, Set<String>> resultMap = new HashMap<>();
        workflow.getAllActions().forEach(action -> {
            int actionId = action.getId();
            // putIfAbsent leaves an id with no offering steps mapped to an empty set rather than
            // missing.
            resultMap.putIfAbsent(actionId, new HashSet<>());
            workflow.getStepsForTransition(action).forEach(step ->
                    resultMap.get(actionId).add(step.getName()));
        });
        return resultMap;
    }

    private Map.Entry<Integer, Integer> getLogsCount(AbstractDescriptor descriptor, String workflowName) {
        String extensionId = null;
        // The extensionId argument is read from whichever of the three descriptor kinds is passed;
        // any other kind leaves it null.
        if (descriptor instanceof FunctionDescriptor)
            extensionId = (String) ((FunctionDescriptor) descriptor).getArgs().get("extensionId");
        else if (descriptor instanceof ConditionDescriptor)
            extensionId = (String) ((ConditionDescriptor) descriptor).getArgs().get("extensionId");
        else if (descriptor instanceof ValidatorDescriptor)
            extensionId = (String) ((ValidatorDescriptor) descriptor).getArgs().get("extensionId");

        if (extensionId == null) {
            // Without an extensionId, both counts are zero and the log service is not queried.
            return new AbstractMap.SimpleEntry<>(0,0);
        }

        // The correlation id combines the extensionId with the workflow name, so counts are looked
        // up per workflow.
        return executionLogsService.getErrorsAndWarningCounts
                (ExecutionLogUtils.getCorrelationId(extensionId, workflowName));
    }
}
