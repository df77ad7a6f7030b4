// Stand-in for Jira's plug-in system (the plug-in's host): loads atlassian-plugin.xml and creates the plug-in's
// components and module classes by Spring constructor autowiring, with the host's services to hand.
package jira.standin;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.plugin.issuetabpanel.IssueTabPanel3;
import com.atlassian.jira.plugin.issuetabpanel.IssueTabPanelModuleDescriptor;
import com.atlassian.jira.plugin.workflow.WorkflowConditionModuleDescriptor;
import com.atlassian.jira.plugin.workflow.WorkflowFunctionModuleDescriptor;
import com.atlassian.jira.plugin.workflow.WorkflowNoInputPluginFactory;
import com.atlassian.jira.workflow.function.issue.GenerateChangeHistoryFunction;
import com.atlassian.jira.plugin.workflow.WorkflowPluginConditionFactory;
import com.atlassian.jira.plugin.workflow.WorkflowPluginFunctionFactory;
import com.atlassian.jira.plugin.workflow.WorkflowPluginValidatorFactory;
import com.atlassian.jira.plugin.workflow.WorkflowValidatorModuleDescriptor;
import com.atlassian.plugin.ModuleDescriptor;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.PluginInformation;
import com.atlassian.plugin.elements.ResourceDescriptor;
import com.atlassian.plugin.web.Condition;

import java.io.File;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.stream.Collectors;

import javax.ws.rs.Path;
import javax.ws.rs.ext.Provider;
import javax.xml.parsers.DocumentBuilderFactory;

import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.beans.factory.support.GenericTypeAwareAutowireCandidateResolver;
import org.springframework.beans.factory.support.RootBeanDefinition;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.core.io.ResourceLoader;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class PluginContainer implements PluginAccessor, ComponentAccessor.Worker {
    private final DefaultListableBeanFactory beans = new DefaultListableBeanFactory();
    /** The plug-in's own Spring context, which its components may ask for beans. */
    private final GenericApplicationContext context = new GenericApplicationContext(beans);
    private final ClassLoader classLoader;
    private Element root;
    private Plugin plugin;
    private final List<Class<?>> restClasses = new ArrayList<>();
    private final Map<String, Class<?>> actionsByAlias = new LinkedHashMap<>();
    private final Map<String, String> actionRoles = new HashMap<>();
    private final Map<String, ModuleDescriptor<?>> moduleDescriptors = new LinkedHashMap<>();
    private final List<String> componentKeys = new ArrayList<>();
    private final Map<String, IssueTabPanelModuleDescriptor> issueTabPanels = new LinkedHashMap<>();
    private final Map<String, Element> webItemConditions = new LinkedHashMap<>();
    private final Map<String, Condition> webConditions = new HashMap<>();

    /** Jira's own workflow modules that the plug-in names by key: the system post-function storing the issue with its history. */
    private static final Plugin SYSTEM_WORKFLOW = new Plugin() {
        private final ModuleDescriptor<?> storeIssue = new WorkflowFunctionModuleDescriptor(this, "generatechangehistory-function",
                "Update change history and store the issue", null, GenerateChangeHistoryFunction.class,
                WorkflowNoInputPluginFactory::new, List.of(), true, Map.of());
        public String getKey() { return "com.atlassian.jira.plugin.system.workflow"; }
        public String getName() { return "Workflow Plugin"; }
        public PluginInformation getPluginInformation() { return new PluginInformation(); }
        public Collection<ModuleDescriptor<?>> getModuleDescriptors() { return List.of(storeIssue); }
        // Only this module is known: any other key of Jira's system workflow plug-in gives null
        // here, while Jira has more modules there.
        public ModuleDescriptor<?> getModuleDescriptor(String moduleKey) { return storeIssue.getKey().equals(moduleKey) ? storeIssue : null; }
    };

    public PluginContainer(ClassLoader classLoader) {
        this.classLoader = classLoader;
        beans.setBeanClassLoader(classLoader);
        // as Jira's Spring container, a constructor asking for EntityPropertyService<Project> gets the project one
        beans.setAutowireCandidateResolver(new GenericTypeAwareAutowireCandidateResolver());
        context.setClassLoader(classLoader);
        beans.registerResolvableDependency(ApplicationContext.class, context);
        beans.registerResolvableDependency(ResourceLoader.class, context);
    }

    /** Registers one of the host's services, found by every type it implements. */
    public <T> T addHostComponent(String name, T service) {
        beans.registerSingleton(name, service);
        return service;
    }

    /** Reads the descriptor and registers the plug-in's components; nothing is created until {@link #start()}. */
    public void load(String descriptor) throws Exception {
        Document doc;
        try (InputStream in = classLoader.getResourceAsStream(descriptor)) {
            if (in == null) {
                throw new IllegalStateException("No " + descriptor + " on the classpath");
            }
            doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
        }
        root = doc.getDocumentElement();
        PluginInformation info = new PluginInformation();
        info.setVersion(text(first(root, "plugin-info"), "version"));
        String key = root.getAttribute("key");
        String name = root.getAttribute("name");
        plugin = new Plugin() {
            public String getKey() { return key; }
            public String getName() { return name; }
            public PluginInformation getPluginInformation() { return info; }
            public Collection<ModuleDescriptor<?>> getModuleDescriptors() { return moduleDescriptors.values(); }
            public ModuleDescriptor<?> getModuleDescriptor(String moduleKey) { return moduleDescriptors.get(moduleKey); }
        };
        for (Element component : children(root, "component")) {
            RootBeanDefinition definition = new RootBeanDefinition(loadClass(component.getAttribute("class")));
            definition.setAutowireMode(AutowireCapableBeanFactory.AUTOWIRE_CONSTRUCTOR);
            beans.registerBeanDefinition(component.getAttribute("key"), definition);
            componentKeys.add(component.getAttribute("key"));
        }
        for (Element rest : children(root, "rest")) {
            for (Element pkg : children(rest, "package")) {
                for (Class<?> type : classesInPackage(pkg.getTextContent().trim())) {
                    if (type.isAnnotationPresent(Path.class) || type.isAnnotationPresent(Provider.class)) {
                        restClasses.add(type);
                    }
                }
            }
        }
        for (Element module : children(root, "workflow-function")) {
            moduleDescriptors.put(module.getAttribute("key"), new WorkflowFunctionModuleDescriptor(plugin, module.getAttribute("key"),
                    module.getAttribute("name"), text(module, "description"), loadClass(text(module, "function-class")),
                    () -> (WorkflowPluginFunctionFactory) create(loadClass(module.getAttribute("class"))),
                    resources(module), "true".equals(text(module, "unique")), params(module)));
        }
        for (Element module : children(root, "workflow-condition")) {
            moduleDescriptors.put(module.getAttribute("key"), new WorkflowConditionModuleDescriptor(plugin, module.getAttribute("key"),
                    module.getAttribute("name"), text(module, "description"), loadClass(text(module, "condition-class")),
                    () -> (WorkflowPluginConditionFactory) create(loadClass(module.getAttribute("class"))),
                    resources(module), "true".equals(text(module, "unique")), params(module)));
        }
        for (Element module : children(root, "workflow-validator")) {
            moduleDescriptors.put(module.getAttribute("key"), new WorkflowValidatorModuleDescriptor(plugin, module.getAttribute("key"),
                    module.getAttribute("name"), text(module, "description"), loadClass(text(module, "validator-class")),
                    () -> (WorkflowPluginValidatorFactory) create(loadClass(module.getAttribute("class"))),
                    resources(module), "true".equals(text(module, "unique")), params(module)));
        }
        for (Element module : children(root, "issue-tabpanel")) {
            issueTabPanels.put(module.getAttribute("key"), new IssueTabPanelModuleDescriptor(
                    () -> (IssueTabPanel3) create(loadClass(module.getAttribute("class"))), resources(module)));
        }
        for (Element item : children(root, "web-item")) {
            // Only a direct condition element is read; a conditions group (AND/OR), which Jira
            // combines, is ignored, so such an item has no condition here.
            if (first(item, "condition") != null) {
                webItemConditions.put(item.getAttribute("key"), first(item, "condition"));
            }
        }
        for (Element webwork : children(root, "webwork1")) {
            for (Element actions : children(webwork, "actions")) {
                for (Element action : children(actions, "action")) {
                    actionsByAlias.put(action.getAttribute("alias"), loadClass(action.getAttribute("name")));
                    actionRoles.put(action.getAttribute("alias"), action.getAttribute("roles-required"));
                }
            }
        }
    }

    /** Creates every component, as the plug-in system does when the plug-in is enabled. */
    public void start() {
        context.refresh();
    }

    /** The plug-in's own components (those its descriptor declares), in descriptor order. */
    public List<Object> getPluginComponents() {
        List<Object> components = new ArrayList<>();
        componentKeys.forEach(key -> components.add(beans.getBean(key)));
        return components;
    }

    /** Destroys every component (DisposableBean.destroy), as the plug-in system does when the plug-in is disabled. */
    public void stop() {
        beans.destroySingletons();
    }

    public Element getDescriptor() {
        return root;
    }

    public Class<?> loadClass(String name) {
        try {
            return Class.forName(name, true, classLoader);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("The descriptor names a class that is not built: " + name, e);
        }
    }

    /** Creates a module class (REST resource, action, workflow module ...) with its constructor arguments. */
    public <T> T create(Class<T> type) {
        return type.cast(beans.createBean(type, AutowireCapableBeanFactory.AUTOWIRE_CONSTRUCTOR, false));
    }

    /** The panel of an issue-tabpanel module (its key), created once and handed its descriptor. */
    public IssueTabPanel3 getIssueTabPanel(String key) {
        return issueTabPanels.get(key).getModule();
    }

    /** A web item's condition (null when it has none), created once and set up with its params, as the plug-in system does. */
    public synchronized Condition getWebItemCondition(String webItemKey) {
        Element element = webItemConditions.get(webItemKey);
        if (element == null) {
            return null;
        }
        return webConditions.computeIfAbsent(webItemKey, key -> {
            Condition condition = (Condition) create(loadClass(element.getAttribute("class")));
            Map<String, String> params = new HashMap<>();
            children(element, "param").forEach(param -> params.put(param.getAttribute("name"), param.getTextContent().trim()));
            condition.init(params);
            return condition;
        });
    }

    public List<Class<?>> getRestClasses() {
        return restClasses;
    }

    public Class<?> getActionClass(String alias) {
        Class<?> type = actionsByAlias.get(alias);
        if (type == null) {
            throw new IllegalArgumentException("No webwork action with alias " + alias);
        }
        return type;
    }

    /** The role a webwork action requires (its roles-required, e.g. "admin"; empty when none). */
    public String getActionRolesRequired(String alias) {
        return actionRoles.get(alias);
    }

    @Override
    public <T> T getComponent(Class<T> componentClass) {
        return beans.getBeanProvider(componentClass).getIfAvailable();
    }

    @Override
    public <T> T getOSGiComponentInstanceOfType(Class<T> componentClass) {
        return getComponent(componentClass);
    }

    @Override
    public Plugin getPlugin(String key) {
        // Only this plug-in is found by key; Jira also finds its system plug-ins.
        return plugin != null && plugin.getKey().equals(key) ? plugin : null;
    }

    @Override
    public Collection<Plugin> getEnabledPlugins() {
        // Only this plug-in; Jira also lists its own system plug-ins.
        return List.of(plugin);
    }

    @Override
    public ModuleDescriptor<?> getPluginModule(String completeKey) {
        int colon = completeKey == null ? -1 : completeKey.indexOf(':');
        // A key of any plug-in other than this one and Jira's system workflow one gives null,
        // unlike Jira.
        Plugin owner = colon < 0 ? null : SYSTEM_WORKFLOW.getKey().equals(completeKey.substring(0, colon)) ? SYSTEM_WORKFLOW
                : getPlugin(completeKey.substring(0, colon));
        return owner == null ? null : owner.getModuleDescriptor(completeKey.substring(colon + 1));
    }

    @Override
    public <D extends ModuleDescriptor<?>> List<D> getActiveModuleDescriptorsByClass(Class<D> descriptorClass) {
        // Only the workflow modules this descriptor declares; Jira searches the modules of every
        // enabled plug-in.
        return moduleDescriptors.values().stream().filter(descriptorClass::isInstance).map(descriptorClass::cast)
                .collect(Collectors.toList());
    }

    @Override
    public ClassLoader getClassLoader() {
        return classLoader;
    }

    private static Map<String, String> params(Element module) {
        Map<String, String> params = new LinkedHashMap<>();
        children(module, "param").forEach(p -> params.put(p.getAttribute("name"),
                p.hasAttribute("value") ? p.getAttribute("value") : p.getTextContent().trim()));
        return params;
    }

    private static List<ResourceDescriptor> resources(Element module) {
        return children(module, "resource").stream().map(r -> new ResourceDescriptor(r.getAttribute("name"))).collect(Collectors.toList());
    }

    static List<Element> children(Element parent, String tag) {
        List<Element> out = new ArrayList<>();
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            if (nodes.item(i) instanceof Element && ((Element) nodes.item(i)).getTagName().equals(tag)) {
                out.add((Element) nodes.item(i));
            }
        }
        return out;
    }

    static Element first(Element parent, String tag) {
        List<Element> all = children(parent, tag);
        return all.isEmpty() ? null : all.get(0);
    }

    static String text(Element parent, String tag) {
        Element element = parent == null ? null : first(parent, tag);
        return element == null ? null : element.getTextContent().trim();
    }

    private List<Class<?>> classesInPackage(String pkg) throws Exception {
        List<Class<?>> out = new ArrayList<>();
        String path = pkg.replace('.', '/');
        Enumeration<URL> urls = classLoader.getResources(path);
        while (urls.hasMoreElements()) {
            URL url = urls.nextElement();
            List<String> names = new ArrayList<>();
            if ("jar".equals(url.getProtocol())) {
                Enumeration<JarEntry> entries = ((JarURLConnection) url.openConnection()).getJarFile().entries();
                while (entries.hasMoreElements()) {
                    String entry = entries.nextElement().getName();
                    if (entry.startsWith(path + "/") && entry.indexOf('/', path.length() + 1) < 0) {
                        names.add(entry.substring(path.length() + 1));
                    }
                }
            } else {
                String[] files = new File(url.toURI()).list();
                names.addAll(files == null ? List.of() : List.of(files));
            }
            for (String file : names) {
                if (file.endsWith(".class") && !file.contains("$")) {
                    out.add(loadClass(pkg + "." + file.substring(0, file.length() - ".class".length())));
                }
            }
        }
        return out;
    }
}
