// Stand-in for DescriptorFactory of Jira's fork of OSWorkflow (part of the host; OSWorkflow 2.7.0 lacks it),
// written for this project from its callers: creates the served 2.7.0 descriptors.
package com.opensymphony.workflow.loader;

import org.w3c.dom.Element;

public class DescriptorFactory {
    private static final DescriptorFactory FACTORY = new DescriptorFactory();

    public static DescriptorFactory getFactory() {
        return FACTORY;
    }

    public WorkflowDescriptor createWorkflowDescriptor() {
        return new WorkflowDescriptor();
    }

    public ActionDescriptor createActionDescriptor() {
        return new ActionDescriptor();
    }

    public ResultDescriptor createResultDescriptor() {
        return new ResultDescriptor();
    }

    public FunctionDescriptor createFunctionDescriptor() {
        return new FunctionDescriptor();
    }

    public FunctionDescriptor createFunctionDescriptor(Element function) {
        return new FunctionDescriptor(function);
    }

    public ConditionDescriptor createConditionDescriptor() {
        return new ConditionDescriptor();
    }

    public ConditionDescriptor createConditionDescriptor(Element condition) {
        return new ConditionDescriptor(condition);
    }

    public ValidatorDescriptor createValidatorDescriptor() {
        return new ValidatorDescriptor();
    }

    public ValidatorDescriptor createValidatorDescriptor(Element validator) {
        return new ValidatorDescriptor(validator);
    }

    public ConditionsDescriptor createConditionsDescriptor() {
        return new ConditionsDescriptor();
    }

    public RestrictionDescriptor createRestrictionDescriptor() {
        return new RestrictionDescriptor();
    }

    public StepDescriptor createStepDescriptor() {
        return new StepDescriptor();
    }
}
