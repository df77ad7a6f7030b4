package com.fenvedex.jmwe.plugins.validators;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.license.storage.lib.ThirdPartyPluginLicenseStorageManager;
import com.googlecode.jsu.annotation.Argument;
import com.googlecode.jsu.util.FieldCollectionsUtils;
import com.googlecode.jsu.util.WorkflowUtils;
import com.fenvedex.groovy.GroovyExpression;
import com.fenvedex.groovy.ScriptManager;
import com.fenvedex.jmwe.logging.LogManager;
import com.fenvedex.jmwe.logging.LogManagerFactory;
import com.fenvedex.jmwe.logging.LoggedExecution;
import com.fenvedex.jmwe.logging.models.ExecutionLocation;
import com.fenvedex.jmwe.logging.services.ExecutionLogsService;
import com.fenvedex.jmwe.plugins.WorkflowContext;
import com.fenvedex.jmwe.plugins.functions.Utils;
import com.fenvedex.jsd.adapter.JSDAdapterService;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.InvalidInputException;
import com.opensymphony.workflow.Validator;
import com.opensymphony.workflow.WorkflowException;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of the validators: Jira's validate() fills the fields marked with {@link Argument} from the validator's args,
 * skips the validation when its conditional-validation script returns false, and runs doValidate(), which reports
 * what is invalid through setExceptionMessage(). The errors refuse the transition; the run is written to the logs.
 */
public abstract class GenericValidator implements Validator {
    /**
     * A new exception on every run, so errors collected for an earlier transition never carry into
     * this one.
     */
    protected final Logger log = LoggerFactory.getLogger(getClass());
    protected final WorkflowUtils workflowUtils;
    protected final FieldCollectionsUtils fieldCollectionsUtils;
    protected final PluginLicenseManager licenseManager;
    protected final ScriptManager scriptManager;
    protected final JSDAdapterService jsdAdapterService;
    private final LogManagerFactory logManagerFactory;
    private final ExecutionLogsService executionLogsService;
    protected LogManager logManager;
    private Map transientVars;
    private InvalidInputException invalidInputException;

    public GenericValidator(WorkflowUtils workflowUtils, FieldCollectionsUtils fieldCollectionsUtils, PluginLicenseManager licenseManager,
                            ScriptManager scriptManager, JSDAdapterService jsdAdapterService, LogManagerFactory logManagerFactory,
                            ExecutionLogsService executionLogsService) {
        this.workflowUtils = workflowUtils;
        this.fieldCollectionsUtils = fieldCollectionsUtils;
        this.licenseManager = licenseManager;
        this.scriptManager = scriptManager;
        this.jsdAdapterService = jsdAdapterService;
        this.logManagerFactory = logManagerFactory;
        this.executionLogsService = executionLogsService;
    }

    /** The older constructor form, which some validators still use: the other services are the plug-in's own components. */
    public GenericValidator(WorkflowUtils workflowUtils, FieldCollectionsUtils fieldCollectionsUtils,
                            ThirdPartyPluginLicenseStorageManager licenseManager, ScriptManager scriptManager) {
        this(workflowUtils, fieldCollectionsUtils, licenseManager, scriptManager,
                ComponentAccessor.getOSGiComponentInstanceOfType(JSDAdapterService.class),
                ComponentAccessor.getOSGiComponentInstanceOfType(LogManagerFactory.class),
                ComponentAccessor.getOSGiComponentInstanceOfType(ExecutionLogsService.class));
    }

    @Override
    public void validate(Map transientVars, Map args, PropertySet ps) throws InvalidInputException, WorkflowException {
        this.transientVars = transientVars;
        this.invalidInputException = new InvalidInputException();
        LoggedExecution.run(new WorkflowContext(transientVars, args, ps), logManagerFactory, executionLogsService, null, logManager -> {
            // Set first, because passesConditionalValidation pushes its location context on this
            // log manager.
            this.logManager = logManager;
            // Arguments are filled before the conditional script and doValidate, so subclass
            // fields always hold this run's args.
            setArguments(args);
            if (passesConditionalValidation(transientVars, args, ps)) {
                doValidate(transientVars, args, ps);
            }
            // Field errors and general errors both refuse the transition. A validator that reports
            // nothing, or that its condition skipped, lets the transition through.
            if (!invalidInputException.getErrors().isEmpty() || !invalidInputException.getGenericErrors().isEmpty()) {
                throw invalidInputException;
            }
            return null;
        });
    }

    protected abstract void doValidate(Map transientVars, Map args, PropertySet ps) throws Exception;

    private void setArguments(Map args) throws IllegalAccessException {
        // Walks from the concrete class up to GenericValidator, excluding it, so annotated fields
        // on intermediate base classes are filled too.
        for (Class<?> type = getClass(); type != GenericValidator.class; type = type.getSuperclass()) {
            for (java.lang.reflect.Field field : type.getDeclaredFields()) {
                Argument argument = field.getAnnotation(Argument.class);
                if (argument != null) {
                    // Lets private annotated fields be written.
                    field.setAccessible(true);
                    // The arg key is the annotation's value, or the field's name when that value
                    // is empty. A missing arg sets the field to null and replaces any initial
                    // value. A value whose type does not fit the field makes Field.set throw.
                    field.set(this, args.get(StringUtils.defaultIfEmpty(argument.value(), field.getName())));
                }
            }
        }
    }

    /** A validator configured with a conditional-validation script validates only when the script returns true. */
    private boolean passesConditionalValidation(Map transientVars, Map args, PropertySet ps) {
        String script = Utils.decodeTemplate((String) args.get(BaseWorkflowValidator.CONDITIONAL_VALIDATION_SCRIPT));
        // Only the exact text "yes" turns the condition on. When it is off, or the script is
        // blank, validation always runs.
        if (!"yes".equals(args.get(BaseWorkflowValidator.CONDITIONAL_VALIDATION)) || StringUtils.isBlank(script)) {
            return true;
        }
        logManager.pushLocationContext(new ExecutionLocation.GroovyScript("Conditional validation"));
        // The try/finally pops the location context even when the script throws.
        try {
            GroovyExpression expression = new GroovyExpression(script, new WorkflowContext(transientVars, args, ps).toString(), scriptManager);
            expression.addVariable("transientVars", transientVars);
            expression.addIssueVariable("issue", getIssue());
            expression.addIssueVariable("originalIssue", getOriginalIssue());
            // False skips doValidate, so this run adds no errors.
            return expression.evalAsBoolean();
        } finally {
            logManager.popLocationContext();
        }
    }

    protected MutableIssue getIssue() {
        return (MutableIssue) transientVars.get("issue");
    }

    protected Issue getOriginalIssue() {
        return (Issue) transientVars.get("originalissueobject");
    }

    protected String getTransitionComment() {
        return (String) transientVars.get("comment");
    }

    /**
     * Refuses the transition: on the field when there is one (Jira shows it there), else as a general error; a
     * generic-only error always goes as a general error.
     */
    protected void setExceptionMessage(Field field, String messageIfOnScreen, String messageIfHidden, Map transientVars, boolean genericOnly) {
        if (field != null && !genericOnly) {
            invalidInputException.addError(field.getId(), messageIfOnScreen);
        } else {
            invalidInputException.addError(messageIfHidden);
        }
    }

    /**
     * The usual case: a field error when there is a field, otherwise a general error.
     */
    protected void setExceptionMessage(Field field, String messageIfOnScreen, String messageIfHidden) {
        setExceptionMessage(field, messageIfOnScreen, messageIfHidden, transientVars, false);
    }
}
