// Stand-in for Jira's OSWorkflow-based workflow runner (the plug-in's host): the served OSWorkflow 2.7.0 engine, whose
// "class" conditions, validators and functions are created through the plug-in container with constructor arguments.
package jira.standin;

import com.opensymphony.workflow.basic.BasicWorkflow;
import com.opensymphony.workflow.config.Configuration;

public class StandinWorkflow extends BasicWorkflow {
    private final PluginContainer container;

    public StandinWorkflow(String callerUserKey, PluginContainer container, Configuration configuration) {
        super(callerUserKey);
        this.container = container;
        setConfiguration(configuration);
    }

    @Override
    protected Object loadObject(String className) {
        return container.create(container.loadClass(className));
    }
}
