/*
 * Builds and converts OSWorkflow descriptors for Jira workflow conditions, validators and
 * post-functions. The getXModuleDescriptor lookups fetch a plugin module by key. The
 * createXDescriptor methods then turn that module into a class-type descriptor whose args hold the
 * implementing class name, an optional extensionId, the full module key and the module factory's
 * own parameters. descriptorToXML serialises such a descriptor, and the getXDescriptorFromConfig
 * methods parse that XML back. Every member is static and no state is shared apart from the
 * logger.
 */
package com.fenvedex.jmwe.actions;

import com.atlassian.jira.InfrastructureException;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.plugin.workflow.AbstractWorkflowModuleDescriptor;
import com.atlassian.jira.plugin.workflow.WorkflowConditionModuleDescriptor;
import com.atlassian.jira.plugin.workflow.WorkflowFunctionModuleDescriptor;
import com.atlassian.jira.plugin.workflow.WorkflowPluginConditionFactory;
import com.atlassian.jira.plugin.workflow.WorkflowPluginFunctionFactory;
import com.atlassian.jira.plugin.workflow.WorkflowPluginValidatorFactory;
import com.atlassian.jira.plugin.workflow.WorkflowValidatorModuleDescriptor;
import com.atlassian.jira.workflow.ImmutableWorkflowDescriptor;
import com.atlassian.plugin.ModuleDescriptor;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.security.xml.SecureXmlParserFactory;
import com.google.common.base.MoreObjects;
import com.opensymphony.workflow.loader.AbstractDescriptor;
import com.opensymphony.workflow.loader.ActionDescriptor;
import com.opensymphony.workflow.loader.ConditionDescriptor;
import com.opensymphony.workflow.loader.DescriptorFactory;
import com.opensymphony.workflow.loader.FunctionDescriptor;
import com.opensymphony.workflow.loader.ResultDescriptor;
import com.opensymphony.workflow.loader.ValidatorDescriptor;
import com.opensymphony.workflow.loader.WorkflowDescriptor;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class JMWEWorkflowDescriptorUtil {
    private static final Logger log = LoggerFactory.getLogger(JMWEWorkflowDescriptorUtil.class);

    /**
     * Builds a minimal workflow in which the given result is reachable from exactly one action. A
     * global action with id 0 is always added. When isCreateIssue is true, a separate initial
     * action with id 1 carries the result; otherwise the global action carries it. The workflow is
     * returned wrapped in ImmutableWorkflowDescriptor.
     */
    public static WorkflowDescriptor getMockWorkflowDescriptor(ResultDescriptor resultDescriptor, boolean isCreateIssue) {
        final WorkflowDescriptor workflowDescriptor = DescriptorFactory.getFactory().createWorkflowDescriptor();

        // Create a mock global action in the workflow.
        final ActionDescriptor actionDescriptor = DescriptorFactory.getFactory().createActionDescriptor();
        actionDescriptor.setId(0);
        workflowDescriptor.getGlobalActions().add(actionDescriptor);
        if (isCreateIssue) {
            // Create a mock initial action in the workflow:
            final ActionDescriptor initialActionDescriptor = DescriptorFactory.getFactory().createActionDescriptor();
            initialActionDescriptor.setId(1);
            workflowDescriptor.getInitialActions().add(initialActionDescriptor);
            // Attach the result to the initial action:
            initialActionDescriptor.setUnconditionalResult(resultDescriptor);
        } else {
            actionDescriptor.setUnconditionalResult(resultDescriptor);
        }

        // Return an immutable representation of the workflow.
        return new ImmutableWorkflowDescriptor(workflowDescriptor);
    }

    /**
     * Creates an empty result descriptor from the OSWorkflow factory, suitable as the argument to
     * getMockWorkflowDescriptor.
     */
    public static ResultDescriptor getMockResultDescriptor() {
        return DescriptorFactory.getFactory().createResultDescriptor();
    }

    /**
     * Selects both the XML element name looked up and the descriptor type built in
     * getDescriptorFromConfig.
     */
    enum ExtensionType {
        CONDITION,
        POST_FUNCTION,
        VALIDATOR
    }

    /**
     * Returns null when the XML is null or empty, and also when encoding, parsing or descriptor
     * creation throws. Callers therefore have to check for null instead of catching exceptions.
     */
    private static AbstractDescriptor getDescriptorFromConfig(String configXML, ExtensionType type) {
        if (StringUtils.isEmpty(configXML)) {
            log.error("Error: configuration XML can not be null.");
            return null;
        }

        // The bytes are encoded explicitly as UTF-8, so parsing does not depend on the platform
        // default charset; try-with-resources closes the stream on every path.
        try (InputStream is = new ByteArrayInputStream(configXML.getBytes("UTF-8"))) {
            DocumentBuilderFactory dbf = SecureXmlParserFactory.newDocumentBuilderFactory();
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(is);

            String tagName = null;
            switch (type) {
            case CONDITION:
                tagName = "condition";
                break;
            case POST_FUNCTION:
                tagName = "function";
                break;
            case VALIDATOR:
                tagName = "validator";
                break;
            default:
            }
            // getElementsByTagName searches the whole document in document order, so the element
            // may sit inside a wrapper. Only the first match is used and any later ones are
            // ignored. If there is no match, item(0) yields null.
            Element root = (Element) doc.getElementsByTagName(tagName).item(0);

            switch (type) {
            case CONDITION:
                return DescriptorFactory.getFactory().createConditionDescriptor(root);
            case POST_FUNCTION:
                return DescriptorFactory.getFactory().createFunctionDescriptor(root);
            case VALIDATOR:
                return DescriptorFactory.getFactory().createValidatorDescriptor(root);
            default:
                break;
            }

        } catch (Exception e) {
            // Every exception in the try block ends up here, is logged with its stack trace, and
            // control falls through to the null return.
            log.error("Error converting XML to descriptor.", e);
        }

        return null;
    }

    /**
     * A null result from getDescriptorFromConfig passes through the cast, so this method returns
     * null on empty or failing input. The same holds for the two methods below.
     */
    public static FunctionDescriptor getFunctionDescriptorFromConfig(String postFunctionConfigXML) {
        return (FunctionDescriptor) getDescriptorFromConfig(postFunctionConfigXML, ExtensionType.POST_FUNCTION);
    }

    public static ConditionDescriptor getConditionDescriptorFromConfig(String conditionConfigXML) {
        return (ConditionDescriptor) getDescriptorFromConfig(conditionConfigXML, ExtensionType.CONDITION);
    }

    public static ValidatorDescriptor getValidatorDescriptorFromConfig(String validatorConfigXML) {
        return (ValidatorDescriptor) getDescriptorFromConfig(validatorConfigXML, ExtensionType.VALIDATOR);
    }

    /**
     * For example, ("plug", "mod") gives "plug:mod", ("plug", null) gives "plug:", and (null,
     * null) gives "". (null, "mod") gives "null:mod" because Java string concatenation renders
     * null that way.
     */
    private static String getFullModuleKey(String pluginKey, String moduleKey) {
        if (pluginKey == null && moduleKey == null) {
            return "";
        }
        return pluginKey + ":" + MoreObjects.firstNonNull(moduleKey, "");
    }

    /**
     * The args are filled in a fixed order: class.name, extensionId, full.module.key, then the
     * factory's parameters. Because putAll comes last, any factory parameter with one of those
     * keys overwrites the earlier value. The descriptor must be a
     * WorkflowFunctionModuleDescriptor, or the cast throws ClassCastException. parameters must be
     * non-null here, because setExtensionId calls containsKey on it.
     */
    public static FunctionDescriptor createFunctionDescriptor(Map parameters,
            AbstractWorkflowModuleDescriptor descriptor) {
        FunctionDescriptor functionDescriptor = DescriptorFactory.getFactory().createFunctionDescriptor();
        functionDescriptor.setType("class");
        Map functionArgs = functionDescriptor.getArgs();
        functionArgs.put("class.name", descriptor.getImplementationClass().getName());
        setExtensionId(parameters, functionArgs);
        WorkflowFunctionModuleDescriptor functionModuleDescriptor = (WorkflowFunctionModuleDescriptor) descriptor;
        WorkflowPluginFunctionFactory workflowFunctionFactory = functionModuleDescriptor.getModule();
        functionArgs.put("full.module.key",
                getFullModuleKey(functionModuleDescriptor.getPluginKey(), functionModuleDescriptor.getKey()));
        functionArgs.putAll(workflowFunctionFactory.getDescriptorParams(parameters));
        return functionDescriptor;
    }

    public static ConditionDescriptor createConditionDescriptor(Map<String, Object> parameters,
            AbstractWorkflowModuleDescriptor descriptor) {
        ConditionDescriptor conditionDescriptor = DescriptorFactory.getFactory().createConditionDescriptor();
        conditionDescriptor.setType("class");
        Map conditionArgs = conditionDescriptor.getArgs();
        conditionArgs.put("class.name", descriptor.getImplementationClass().getName());
        // A null parameter map is replaced with an empty one, so setExtensionId and the condition
        // factory always receive a map.
        if (parameters == null) {
            parameters = new HashMap<>();
        }
        setExtensionId(parameters, conditionArgs);
        WorkflowConditionModuleDescriptor conditionModuleDescriptor = (WorkflowConditionModuleDescriptor) descriptor;
        WorkflowPluginConditionFactory workflowConditionFactory = conditionModuleDescriptor.getModule();
        conditionArgs.put("full.module.key",
                getFullModuleKey(conditionModuleDescriptor.getPluginKey(), conditionModuleDescriptor.getKey()));
        conditionArgs.putAll(workflowConditionFactory.getDescriptorParams(parameters));
        return conditionDescriptor;
    }

    /**
     * Follows the same steps and override order as createFunctionDescriptor, but requires a
     * WorkflowValidatorModuleDescriptor and a non-null parameter map.
     */
    public static ValidatorDescriptor createValidatorDescriptor(Map<String, Object> parameters,
            AbstractWorkflowModuleDescriptor descriptor) {
        ValidatorDescriptor validatorDescriptor = DescriptorFactory.getFactory().createValidatorDescriptor();
        validatorDescriptor.setType("class");
        Map validatorArgs = validatorDescriptor.getArgs();
        validatorArgs.put("class.name", descriptor.getImplementationClass().getName());
        setExtensionId(parameters, validatorArgs);
        WorkflowValidatorModuleDescriptor validatorModuleDescriptor = (WorkflowValidatorModuleDescriptor) descriptor;
        WorkflowPluginValidatorFactory workflowValidatorFactory = validatorModuleDescriptor.getModule();
        validatorArgs.put("full.module.key",
                getFullModuleKey(validatorModuleDescriptor.getPluginKey(), validatorModuleDescriptor.getKey()));
        validatorArgs.putAll(workflowValidatorFactory.getDescriptorParams(parameters));
        return validatorDescriptor;
    }

    /**
     * Writes the descriptor's XML at indent level 0 into an in-memory string. Closing the
     * PrintWriter flushes it before the text is read.
     */
    public static String descriptorToXML(AbstractDescriptor descriptor) {
        StringWriter stringWriter = new StringWriter();
        PrintWriter writer = new PrintWriter(stringWriter);
        descriptor.writeXML(writer, 0);
        writer.close();
        return stringWriter.toString();
    }

    /**
     * Looks up a plugin module by its complete key. Class.isInstance returns false for null, so
     * both a missing module and a module of another kind raise InfrastructureException. The two
     * lookups below apply the same rule with their own types.
     */
    public static AbstractWorkflowModuleDescriptor getFunctionModuleDescriptor(String pluginModuleKey) {
        ModuleDescriptor pluginModuleDescriptor = ComponentAccessor.getPluginAccessor()
                .getPluginModule(pluginModuleKey);
        if (!WorkflowFunctionModuleDescriptor.class.isInstance(pluginModuleDescriptor))
            throw new InfrastructureException(
                    "Module descriptor for '" + pluginModuleKey + "' is not a "
                    + WorkflowFunctionModuleDescriptor.class.getName() + ".");
        return (AbstractWorkflowModuleDescriptor) pluginModuleDescriptor;
    }

    public static AbstractWorkflowModuleDescriptor getConditionModuleDescriptor(String pluginModuleKey) {
        ModuleDescriptor pluginModuleDescriptor = ComponentAccessor.getPluginAccessor()
                .getPluginModule(pluginModuleKey);
        if (!WorkflowConditionModuleDescriptor.class.isInstance(pluginModuleDescriptor))
            throw new InfrastructureException(
                    "Module descriptor for '" + pluginModuleKey + "' is not a "
                    + WorkflowConditionModuleDescriptor.class.getName() + ".");
        return (AbstractWorkflowModuleDescriptor) pluginModuleDescriptor;
    }

    public static AbstractWorkflowModuleDescriptor getValidatorModuleDescriptor(String pluginModuleKey) {
        ModuleDescriptor pluginModuleDescriptor = ComponentAccessor.getPluginAccessor()
                .getPluginModule(pluginModuleKey);
        if (!WorkflowValidatorModuleDescriptor.class.isInstance(pluginModuleDescriptor))
            throw new InfrastructureException(
                    "Module descriptor for '" + pluginModuleKey + "' is not a "
                    + WorkflowValidatorModuleDescriptor.class.getName() + ".");
        return (AbstractWorkflowModuleDescriptor) pluginModuleDescriptor;
    }

    /**
     * Parameter values are expected to be String arrays, as with submitted form fields. The first
     * non-empty entry becomes the extensionId arg; for example, {"", "abc"} gives "abc". If the
     * key is absent or every entry is empty, args is left unchanged.
     */
    private static void setExtensionId(Map<String, Object> parameters, Map args) {
        if (parameters.containsKey("extensionId")) {
            for (String param : (String[]) parameters.get("extensionId")) {
                if (!param.isEmpty()) {
                    args.put("extensionId", param);
                    return;
                }
            }
        }
    }

    /**
     * Maps an implementation class name back to the complete module key of the workflow module
     * that uses it in the JMWE plugin. Names outside the com.fenvedex.jmwe package prefix are
     * rejected with UnsupportedOperationException. NoSuchElementException is thrown when no module
     * matches, and if several match, the first in the plugin's module order wins.
     */
    public static String getFullModuleKey(String className) {
        if (!className.startsWith("com.fenvedex.jmwe")) {
            throw new UnsupportedOperationException("Only JMWE extensions are supported");
        }

        PluginAccessor pluginAccessor = ComponentAccessor.getPluginAccessor();
        Plugin plugin = pluginAccessor.getPlugin("com.fenvedex.jmwe.jira-misc-workflow-extensions");
        // The first filter keeps only the three workflow module kinds, so the cast to
        // AbstractWorkflowModuleDescriptor in the second filter never sees other descriptor types.
        return plugin.getModuleDescriptors().stream()
                .filter(x -> (x instanceof WorkflowConditionModuleDescriptor)
                        || (x instanceof WorkflowFunctionModuleDescriptor)
                        || (x instanceof WorkflowValidatorModuleDescriptor))
                .filter(x -> ((AbstractWorkflowModuleDescriptor) x).getImplementationClass().getName().equals(className))
                .map(ModuleDescriptor::getCompleteKey).findFirst()
                .orElseThrow(() -> new NoSuchElementException(className + " workflow extension not found"));
    }
}
