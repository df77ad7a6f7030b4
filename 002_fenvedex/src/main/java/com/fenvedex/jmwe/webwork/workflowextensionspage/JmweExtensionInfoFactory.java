/*
 * Turns one found extension plus its transition into a JmweExtensionInfo, using lookup data the
 * caller computes once per workflow: transition id to source step names, and implementation class
 * name to display name. One instance serves every extension in its workflow, so getWorkflowName
 * gives the key used for log lookups. Status resolution may fail without stopping the build.
 */
package com.fenvedex.jmwe.webwork.workflowextensionspage;

import com.atlassian.jira.workflow.JiraWorkflow;
import com.opensymphony.workflow.loader.ActionDescriptor;
import com.opensymphony.workflow.loader.StepDescriptor;

import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class JmweExtensionInfoFactory {
    private static final Logger logger = LoggerFactory.getLogger(JmweExtensionInfoFactory.class);
    private final Map<Integer, Set<String>> transitionFromStatuses;
    private final Map<String, String> extensionNames;
    private final JiraWorkflow workflow;

    public JmweExtensionInfoFactory(Map<Integer, Set<String>> transitionFromStatuses,
                                    Map<String, String> extensionNames,
                                    JiraWorkflow workflow) {
        this.transitionFromStatuses = transitionFromStatuses;
        this.extensionNames = extensionNames;
        this.workflow = workflow;
    }

    /**
     * Resolves the target status by following the unconditional result to its step, then to the
     * status linked to that step; any exception in this chain is logged with the transition id,
     * and the status keeps its initial literal.
     */
    public JmweExtensionInfo build(int id,
                                   JmweExtensionInfo.ExtensionType extensionType,
                                   String className, ActionDescriptor actionDescriptor,
                                   int errors, int warnings, Map<String, String> args) {
        String status = "???";
        try {
            int step = actionDescriptor.getUnconditionalResult().getStep();
            StepDescriptor stepDescriptor = workflow.getDescriptor().getStep(step);
            status = workflow.getLinkedStatus(stepDescriptor).getSimpleStatus().getName();
        }
        catch (Exception e) {
            logger.warn("Could not parse status for actionDescriptor {}", actionDescriptor.getId());
        }

        return new JmweExtensionInfo(
                id,
                extensionType,
                extensionNames.getOrDefault(className, className),
                actionDescriptor.getId(),
                transitionFromStatuses.get(actionDescriptor.getId()),
                status,
                actionDescriptor.getName(),
                workflow.getName(),
                workflow.isDraftWorkflow(),
                errors,
                warnings,
                args);
    }

    public String getWorkflowName() {
        return workflow.getName();
    }
}
