package com.fenvedex.groovy;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.MutableIssue;
import com.fenvedex.groovy.messaging.MessageManager;
import com.fenvedex.groovy.rest.GroovySupportRestApi;
import com.fenvedex.workflow.utils.FieldValueService;
import com.fenvedex.workflow.utils.MyIssueChangeHolder;
import com.googlecode.jsu.util.WorkflowUtils;

import groovy.lang.Binding;
import groovy.lang.Script;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.xml.bind.annotation.XmlRootElement;

import org.codehaus.groovy.control.CompilationFailedException;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.groovy.control.MultipleCompilationErrorsException;
import org.codehaus.groovy.control.messages.Message;
import org.codehaus.groovy.control.messages.SyntaxErrorMessage;
import org.codehaus.groovy.runtime.InvokerHelper;
import org.codehaus.groovy.runtime.typehandling.DefaultTypeTransformation;
import org.codehaus.groovy.syntax.SyntaxException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A Groovy script or Groovy template of a JMWE module, evaluated with the variables its caller binds. While it runs,
 * its ScriptManager and (for evaluations that may change issues) the changed issues with their change holders are
 * bound to the thread, where the static getters used by BaseScript and the extension methods read them.
 */
public class GroovyExpression {
    private static final Logger log = LoggerFactory.getLogger(GroovyExpression.class);
    /**
     * A stack per thread, because an evaluation can start another one inside it; the inner context
     * must hide the outer one only while it runs.
     */
    private static final ThreadLocal<Deque<Context>> CONTEXTS = ThreadLocal.withInitial(ArrayDeque::new);

    /** The languages of the script tester: a script (the default), a template, or a template whose text is JQL. */
    public static final String LANGUAGE_TEMPLATE = "groovy-template";
    public static final String LANGUAGE_JQL_TEMPLATE = "jql-groovy-template";

    private final String script;
    private final String contextLabel;
    private final String language;
    private final ScriptManager scriptManager;
    private final Map<String, Object> variables = new LinkedHashMap<>();
    private final AugmentedLogger scriptLog;

    private static class Context {
        final ScriptManager scriptManager;
        final Map<MutableIssue, MyIssueChangeHolder> changes;

        Context(ScriptManager scriptManager, Map<MutableIssue, MyIssueChangeHolder> changes) {
            this.scriptManager = scriptManager;
            this.changes = changes;
        }
    }

    public GroovyExpression(String script, String contextLabel, ScriptManager scriptManager) {
        this(script, contextLabel, null, scriptManager, null);
    }

    /**
     * @param language          null or "groovy" for a script, "groovy-template" or "jql-groovy-template" for a template
     * @param initialVariables  variables to bind from the start (may be null)
     */
    public GroovyExpression(String script, String contextLabel, String language, ScriptManager scriptManager,
                            Map<String, Object> initialVariables) {
        // Null script and label become empty texts, so compiling and building the log label need
        // no null checks.
        this.script = script == null ? "" : script;
        this.contextLabel = contextLabel == null ? "" : contextLabel;
        this.language = language;
        this.scriptManager = scriptManager;
        // Log lines carry the context label, e.g. "[Post-function]"; an empty label gives
        // "[script]".
        this.scriptLog = new AugmentedLogger(LoggerFactory.getLogger("com.fenvedex.groovy.script"),
                this.contextLabel.isEmpty() ? "[script]" : "[" + this.contextLabel + "]");
        if (initialVariables != null) {
            variables.putAll(initialVariables);
        }
    }

    public GroovyExpression addVariable(String name, Object value) {
        variables.put(name, value);
        return this;
    }

    public GroovyExpression addIssueVariable(String name, Issue issue) {
        return addVariable(name, issue);
    }

    /** A bound variable's value (null when it is not bound). */
    public Object getVariable(String name) {
        return variables.get(name);
    }

    /** Binds every variable of the other expression here too. */
    public GroovyExpression copyVariables(GroovyExpression other) {
        variables.putAll(other.variables);
        return this;
    }

    private boolean isTemplate() {
        // "template" is also read as a template, besides the two public language names.
        return LANGUAGE_TEMPLATE.equals(language) || LANGUAGE_JQL_TEMPLATE.equals(language) || "template".equals(language);
    }

    private Map<String, Object> bindings() {
        Map<String, Object> bound = new LinkedHashMap<>(variables);
        // putIfAbsent: a "log" variable bound by the caller wins over the script logger.
        bound.putIfAbsent("log", scriptLog);
        return bound;
    }

    /**
     * The pop is in finally so a script that throws doesn't leave its context on the thread for
     * later evaluations there.
     */
    private <T> T inContext(Map<MutableIssue, MyIssueChangeHolder> changes, java.util.function.Supplier<T> body) {
        Deque<Context> contexts = CONTEXTS.get();
        contexts.push(new Context(scriptManager, changes));
        try {
            return body.get();
        } finally {
            contexts.pop();
        }
    }

    public Object eval() {
        return eval(null);
    }

    /**
     * Runs the script; issues it changes through the extension methods are collected in the map (the caller saves
     * every issue whose holder isChanged()). A null map means the script may not change issues.
     */
    public Object eval(Map<MutableIssue, MyIssueChangeHolder> changedIssues) {
        // Compiling happens before the context is pushed, so compile errors are thrown with no
        // context in place.
        Class<? extends Script> scriptClass = scriptManager.compile(script);
        // The binding wraps a fresh copy of the variables, so variables the script assigns never
        // show up in this expression.
        return inContext(changedIssues, () -> InvokerHelper.createScript(scriptClass, new Binding(bindings())).run());
    }

    /** Renders the text as a Groovy template ("${...}" and "<% %>"). */
    public String evalTemplate() {
        return evalTemplate(null);
    }

    private String evalTemplate(Map<MutableIssue, MyIssueChangeHolder> changedIssues) {
        return inContext(changedIssues, () -> scriptManager.template(script).make(bindings()).toString());
    }

    public boolean evalAsBoolean() {
        return asBoolean(eval());
    }

    /** Groovy truth: null, false, 0, empty texts, collections and maps are false. */
    public static boolean asBoolean(Object value) {
        return DefaultTypeTransformation.castToBoolean(value);
    }

    /** Compiles the script without running it; the errors found, none when the syntax is right. */
    public List<SyntaxError> checkSyntax(String name) {
        try {
            scriptManager.getGroovyClassLoader().parseClass(script,
                    (name == null || name.trim().isEmpty() ? "Script" : name.trim().replaceAll("\\W", "_")) + ".groovy");
            return new ArrayList<>();
        } catch (CompilationFailedException e) {
            return SyntaxError.from(e);
        }
    }

    /** Parses the text as a Groovy template without rendering it; the errors found. */
    public List<SyntaxError> checkTemplateSyntax() {
        try {
            scriptManager.template(script);
            return new ArrayList<>();
        } catch (CompilationFailedException e) {
            return SyntaxError.from(e);
        } catch (RuntimeException e) {
            // Other failures of template parsing are reported as a single error with no position.
            return List.of(new SyntaxError(e.getMessage(), null, null));
        }
    }

    /** Runs the script (or renders the template) as the script tester does: the result or the error, with the logs. */
    public TestResult testScript(Map<MutableIssue, MyIssueChangeHolder> changedIssues) {
        TestResult result = new TestResult();
        // Logs are recorded only for the test run; finally turns recording off again and collects
        // the logs even when the script fails.
        scriptLog.setRecordLogs(true);
        try {
            Object value = isTemplate() ? evalTemplate(changedIssues) : eval(changedIssues);
            // A null result leaves both the result and its type null.
            result.setResult(value == null ? null : value.toString());
            result.setResultType(value == null ? null : value.getClass().getName());
        } catch (CompilationFailedException e) {
            // One line per syntax error; with none parsed, the exception's message is used.
            result.setErrorMessage(SyntaxError.from(e).stream().map(SyntaxError::toString)
                    .reduce((a, b) -> a + "\n" + b).orElse(e.getMessage()));
        } catch (Throwable e) {
            log.debug("Script test failed", e);
            result.setErrorMessage(e.getClass().getName() + ": " + e.getMessage() + atLine(e));
        } finally {
            result.setLogs(scriptLog.getLogs());
            scriptLog.setRecordLogs(false);
        }
        return result;
    }

    /** " (line n)" of the script's own frame in a stack trace, when there is one. */
    private static String atLine(Throwable e) {
        for (StackTraceElement frame : e.getStackTrace()) {
            // The first frame of a file named "Script..." with a known (positive) line; frames of
            // the plugin and Groovy runtime are skipped.
            if (frame.getFileName() != null && frame.getFileName().startsWith("Script") && frame.getLineNumber() > 0) {
                return " (line " + frame.getLineNumber() + ")";
            }
        }
        return "";
    }

    // ---- the evaluation context of the current thread

    private static ScriptManager manager() {
        Context context = CONTEXTS.get().peek();
        // When no evaluation runs on this thread, the shared ScriptManager instance is used.
        return context != null ? context.scriptManager : ScriptManager.getInstance();
    }

    public static FieldValueService getFieldValueService() {
        return manager().getFieldValueService();
    }

    public static WorkflowUtils getWorkflowUtils() {
        return manager().getWorkflowUtils();
    }

    public static SearchHelper getSearchHelper() {
        return manager().getSearchHelper();
    }

    public static MessageManager getMessageManager() {
        return manager().getMessageManager();
    }

    /** The change holder of an issue the running script changes; null when the script may not change issues. */
    public static MyIssueChangeHolder getIssueChangeHolder(MutableIssue issue) {
        Context context = CONTEXTS.get().peek();
        if (context == null || context.changes == null) {
            return null;
        }
        // Keyed by getMutableIssue, so two objects for the same issue id share one holder; the
        // first change creates it.
        return context.changes.computeIfAbsent(getMutableIssue(issue), i -> new MyIssueChangeHolder());
    }

    /** The issue object whose changes are saved after the evaluation (the one already changed, if any). */
    public static MutableIssue getMutableIssue(Issue issue) {
        if (issue == null) {
            return null;
        }
        Context context = CONTEXTS.get().peek();
        if (context != null && context.changes != null) {
            // Matched by id, not by object: another object for an already changed issue must
            // resolve to the one whose changes will be saved.
            for (MutableIssue changed : context.changes.keySet()) {
                if (Objects.equals(changed.getId(), issue.getId())) {
                    return changed;
                }
            }
        }
        // An issue that isn't mutable is loaded again by its id.
        return issue instanceof MutableIssue ? (MutableIssue) issue : manager().getIssueManager().getIssueObject(issue.getId());
    }

    /** One syntax error: its message and where it is. */
    public static class SyntaxError {
        private final String message;
        private final Integer line;
        private final Integer column;

        SyntaxError(String message, Integer line, Integer column) {
            this.message = message;
            this.line = line;
            this.column = column;
        }

        static List<SyntaxError> from(CompilationFailedException e) {
            List<SyntaxError> errors = new ArrayList<>();
            // Only syntax error messages carry a line and column; other messages are skipped.
            if (e instanceof MultipleCompilationErrorsException) {
                for (Message message : ((MultipleCompilationErrorsException) e).getErrorCollector().getErrors()) {
                    if (message instanceof SyntaxErrorMessage) {
                        SyntaxException cause = ((SyntaxErrorMessage) message).getCause();
                        errors.add(new SyntaxError(cause.getOriginalMessage(), cause.getLine(), cause.getStartColumn()));
                    }
                }
            }
            // The list is never empty: without positioned errors it holds one error with the whole
            // exception message.
            if (errors.isEmpty()) {
                errors.add(new SyntaxError(e.getMessage(), null, null));
            }
            return errors;
        }

        public String getMessage() {
            return message;
        }

        public Integer getLine() {
            return line;
        }

        public Integer getColumn() {
            return column;
        }

        @Override
        public String toString() {
            return line == null ? message : message + " @ line " + line + ", column " + column;
        }
    }

    /** What the script tester shows: the result (as text) and its type, or the error; the issues a JQL template finds. */
    @XmlRootElement
    public static class TestResult {
        private String errorMessage;
        private String result;
        private String resultType;
        private String logs;
        private GroovySupportRestApi.IssueList issues;

        public TestResult() {
        }

        public String getErrorMessage() {
            return errorMessage;
        }

        public void setErrorMessage(String errorMessage) {
            this.errorMessage = errorMessage;
        }

        public String getResult() {
            return result;
        }

        public void setResult(String result) {
            this.result = result;
        }

        /**
         * Same value as getResult, kept out of JSON so the result isn't written twice.
         */
        @JsonIgnore
        public String getResultString() {
            return result;
        }

        public String getResultType() {
            return resultType;
        }

        public void setResultType(String resultType) {
            this.resultType = resultType;
        }

        public String getLogs() {
            return logs;
        }

        public void setLogs(String logs) {
            this.logs = logs;
        }

        public GroovySupportRestApi.IssueList getIssues() {
            return issues;
        }

        public void setIssues(GroovySupportRestApi.IssueList issues) {
            this.issues = issues;
        }
    }
}
