package com.fenvedex.groovy;

import com.atlassian.jira.issue.IssueManager;
import com.fenvedex.groovy.messaging.MessageManager;
import com.fenvedex.groovy.storage.SharedScript;
import com.fenvedex.groovy.storage.SharedScriptStorage;
import com.fenvedex.workflow.utils.FieldValueService;
import com.googlecode.jsu.util.WorkflowUtils;

import groovy.lang.GroovyClassLoader;
import groovy.lang.GroovyShell;
import groovy.lang.Script;
import groovy.text.SimpleTemplateEngine;
import groovy.text.Template;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.codehaus.groovy.control.CompilerConfiguration;

/**
 * Compiles the scripts and Groovy templates of every JMWE module, once per text, with {@link BaseScript} as the
 * scripts' base class, and holds the services that scripts reach through {@link GroovyExpression}'s static getters.
 * A class that no other loader knows is looked up among the shared scripts by name; what was compiled is compiled
 * again once a shared script has changed.
 */
public class ScriptManager {
    /**
     * Holds the most recently constructed ScriptManager. The static getters read it, so a second
     * construction replaces the first for every caller.
     */
    private static volatile ScriptManager instance;

    private final FieldValueService fieldValueService;
    private final WorkflowUtils workflowUtils;
    private final SearchHelper searchHelper;
    private final MessageManager messageManager;
    private final IssueManager issueManager;
    private final SharedScriptStorage sharedScriptStorage;
    private final CompilerConfiguration compilerConfiguration = new CompilerConfiguration();
    private final GroovyClassLoader groovyClassLoader;
    private final Map<String, Class<?>> scripts = new ConcurrentHashMap<>();
    private final Map<String, Template> templates = new ConcurrentHashMap<>();
    private final Map<String, Class<?>> sharedScriptClasses = new ConcurrentHashMap<>();
    /**
     * Per thread, the names of the shared scripts being compiled. A shared script that names
     * itself, directly or through another shared script, then resolves to null instead of
     * recursing without end.
     */
    private final ThreadLocal<Set<String>> compiling = ThreadLocal.withInitial(HashSet::new);
    /**
     * Null until the first check, so the first compile or template call always records the
     * versions.
     */
    private volatile List<String> sharedScriptVersions;

    public ScriptManager(FieldValueService fieldValueService, WorkflowUtils workflowUtils, SearchHelper searchHelper,
                         MessageManager messageManager, IssueManager issueManager, SharedScriptStorage sharedScriptStorage) {
        this.fieldValueService = fieldValueService;
        this.workflowUtils = workflowUtils;
        this.searchHelper = searchHelper;
        this.messageManager = messageManager;
        this.issueManager = issueManager;
        this.sharedScriptStorage = sharedScriptStorage;
        // Every script, and every template expression compiled with this configuration, gets
        // BaseScript as its superclass.
        compilerConfiguration.setScriptBaseClass(BaseScript.class.getName());
        groovyClassLoader = new GroovyClassLoader(ScriptManager.class.getClassLoader(), compilerConfiguration) {
            @Override
            public Class loadClass(String name, boolean lookupScriptFiles, boolean preferClassOverScript, boolean resolve)
                    throws ClassNotFoundException {
                try {
                    return super.loadClass(name, lookupScriptFiles, preferClassOverScript, resolve);
                } catch (ClassNotFoundException e) {
                    // Only a name without a dot can be a shared script. A qualified name that no
                    // parent loader knows still throws ClassNotFoundException.
                    Class<?> shared = name.contains(".") ? null : sharedScriptClass(name);
                    if (shared == null) {
                        throw e;
                    }
                    return shared;
                }
            }
        };
        instance = this;
    }

    /** The ScriptManager of the running plug-in, for static helpers called outside an evaluation. */
    static ScriptManager getInstance() {
        return instance;
    }

    /** The class of the shared script of that name (compiled once per version); null while it is being compiled. */
    private Class<?> sharedScriptClass(String name) {
        // While this thread compiles that name, null is returned, so loadClass rethrows the
        // original ClassNotFoundException.
        SharedScript sharedScript = compiling.get().contains(name) ? null : sharedScriptStorage.getSharedScript(name);
        if (sharedScript == null) {
            return null;
        }
        // The key includes the MD5, so an edited shared script is compiled under a new key instead
        // of reusing the stale class.
        String key = name + "/" + sharedScript.getMD5();
        Class<?> compiled = sharedScriptClasses.get(key);
        if (compiled == null) {
            compiling.get().add(name);
            try {
                // a loader of its own: the outer loader is still compiling the script that names the shared script
                compiled = new GroovyClassLoader(groovyClassLoader, compilerConfiguration)
                        .parseClass(sharedScript.getScript() == null ? "" : sharedScript.getScript(), name + ".groovy");
            } finally {
                // Runs even when compilation throws. Otherwise the name would stay marked and the
                // script would look missing to this thread from then on.
                compiling.get().remove(name);
            }
            // Two threads that miss the same key both compile it; the later put replaces the
            // earlier class.
            sharedScriptClasses.put(key, compiled);
        }
        return compiled;
    }

    /** Drops the compiled scripts, templates and shared scripts when the shared scripts have changed. */
    private void dropCompiledWhenSharedScriptsChanged() {
        // Reads every shared script on each compile and template call. The list is compared in
        // order, so an added, removed, edited or reordered script counts as a change.
        List<String> versions = sharedScriptStorage.getRawSharedScripts().stream().map(SharedScript::getMD5).collect(Collectors.toList());
        // All three caches are cleared together, since a script compiled earlier may have linked
        // against an old shared script class.
        if (!versions.equals(sharedScriptVersions)) {
            sharedScriptVersions = versions;
            scripts.clear();
            templates.clear();
            sharedScriptClasses.clear();
        }
    }

    public GroovyClassLoader getGroovyClassLoader() {
        return groovyClassLoader;
    }

    /** The compiled class of a script (compiled once per text); a syntax error throws CompilationFailedException. */
    @SuppressWarnings("unchecked")
    Class<? extends Script> compile(String script) {
        dropCompiledWhenSharedScriptsChanged();
        // Keyed by the full text. The file name comes from the hash, e.g. a hashCode of 255 gives
        // "Scriptff.groovy". If parsing throws, nothing is cached and the next call parses again.
        return (Class<? extends Script>) scripts.computeIfAbsent(script,
                text -> groovyClassLoader.parseClass(text, "Script" + Integer.toHexString(text.hashCode()) + ".groovy"));
    }

    /** The compiled form of a Groovy template (once per text); its expressions run with the scripts' base class. */
    Template template(String text) {
        dropCompiledWhenSharedScriptsChanged();
        // The get and the put are separate steps, so two threads may compile the same text; the
        // later put wins.
        Template template = templates.get(text);
        if (template == null) {
            try {
                template = new SimpleTemplateEngine(new GroovyShell(groovyClassLoader, compilerConfiguration)).createTemplate(text);
            } catch (ClassNotFoundException | java.io.IOException e) {
                // Both checked exceptions of createTemplate leave as IllegalArgumentException.
                throw new IllegalArgumentException(e);
            }
            templates.put(text, template);
        }
        return template;
    }

    public FieldValueService getFieldValueService() {
        return fieldValueService;
    }

    public WorkflowUtils getWorkflowUtils() {
        return workflowUtils;
    }

    public SearchHelper getSearchHelper() {
        return searchHelper;
    }

    public MessageManager getMessageManager() {
        return messageManager;
    }

    public IssueManager getIssueManager() {
        return issueManager;
    }
}
