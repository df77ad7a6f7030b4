// Stand-in for Jira's OSWorkflow-based workflow runner (the plug-in's host): the served OSWorkflow 2.7.0 engine, whose
// "class" conditions, validators and functions are created through the plug-in container with constructor arguments.
package jira.standin;

import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.WorkflowException;
import com.opensymphony.workflow.basic.BasicWorkflow;
import com.opensymphony.workflow.config.Configuration;
import com.opensymphony.workflow.loader.ConditionDescriptor;
import com.opensymphony.workflow.spi.WorkflowEntry;

import java.util.List;
import java.util.Map;

public class StandinWorkflow extends BasicWorkflow {
    private final PluginContainer container;

    public StandinWorkflow(String callerUserKey, PluginContainer container, Configuration configuration) {
        super(callerUserKey);
        this.container = container;
        setConfiguration(configuration);
    }

    /** Jira's TransitionOptions.skipConditions: the transition is taken whatever its conditions say. */
    @Override
    protected boolean passesCondition(ConditionDescriptor condition, Map transientVars, PropertySet ps, int currentStepId)
            throws WorkflowException {
        return Boolean.TRUE.equals(transientVars.get(Workflows.SKIP_CONDITIONS))
                || super.passesCondition(condition, transientVars, ps, currentStepId);
    }

    /** Jira's TransitionOptions.skipValidators: the transition's validators are not run. */
    @Override
    protected void verifyInputs(WorkflowEntry entry, List validators, Map transientVars, PropertySet ps) throws WorkflowException {
        if (!Boolean.TRUE.equals(transientVars.get(Workflows.SKIP_VALIDATORS))) {
            super.verifyInputs(entry, validators, transientVars, ps);
        }
    }

    /** As in Jira, an issue's workflow never finishes by itself (a last step still offers the global transitions). */
    @Override
    protected void checkImplicitFinish(long id) {
    }

    @Override
    protected Object loadObject(String className) {
        return container.create(container.loadClass(className));
    }
}
