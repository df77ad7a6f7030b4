// Stand-in for Jira's workflow editor (the plug-in's host): makes the descriptor of a workflow module added to a
// transition, from the module's factory and the editor's form parameters, as Jira's editor does.
package jira.standin;

import com.atlassian.jira.plugin.workflow.AbstractWorkflowModuleDescriptor;
import com.opensymphony.workflow.loader.AbstractDescriptor;
import com.opensymphony.workflow.loader.ConditionDescriptor;
import com.opensymphony.workflow.loader.DescriptorFactory;
import com.opensymphony.workflow.loader.FunctionDescriptor;
import com.opensymphony.workflow.loader.ValidatorDescriptor;

import java.util.Map;

final class WorkflowEditor {
    private WorkflowEditor() {
    }

    static FunctionDescriptor function(AbstractWorkflowModuleDescriptor<?> module, Map<String, Object> form) {
        return fill(DescriptorFactory.getFactory().createFunctionDescriptor(), module, form);
    }

    static ConditionDescriptor condition(AbstractWorkflowModuleDescriptor<?> module, Map<String, Object> form) {
        return fill(DescriptorFactory.getFactory().createConditionDescriptor(), module, form);
    }

    static ValidatorDescriptor validator(AbstractWorkflowModuleDescriptor<?> module, Map<String, Object> form) {
        return fill(DescriptorFactory.getFactory().createValidatorDescriptor(), module, form);
    }

    @SuppressWarnings("unchecked")
    private static <D extends AbstractDescriptor> D fill(D descriptor, AbstractWorkflowModuleDescriptor<?> module, Map<String, Object> form) {
        Map<String, Object> args;
        if (descriptor instanceof FunctionDescriptor) {
            ((FunctionDescriptor) descriptor).setType("class");
            args = ((FunctionDescriptor) descriptor).getArgs();
        } else if (descriptor instanceof ConditionDescriptor) {
            ((ConditionDescriptor) descriptor).setType("class");
            args = ((ConditionDescriptor) descriptor).getArgs();
        } else {
            ((ValidatorDescriptor) descriptor).setType("class");
            args = ((ValidatorDescriptor) descriptor).getArgs();
        }
        args.put("class.name", module.getImplementationClass().getName());
        args.put("full.module.key", module.getCompleteKey());
        // as Jira keeps the descriptor in the workflow's XML, an argument without a value is not kept
        module.getModule().getDescriptorParams(form).forEach((name, value) -> {
            if (value != null) {
                args.put(name, value);
            }
        });
        return descriptor;
    }
}
