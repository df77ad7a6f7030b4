/*
 * Workflow post-function that sets one field of the transitioning issue to a configured value:
 * literal text, the result of a Groovy expression or a rendered template. executeFunction reads
 * its options from args and runs the optional condition script with the field's current value. It
 * then builds a FieldValueHolder, can merge it with or subtract it from a collection-valued
 * current value, and writes it through FieldValueService into the caller's change holder.
 * getTemporaryValue turns that holder into a list of items for the merge and subtract steps.
 */
package com.fenvedex.jmwe.plugins.functions;

import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.index.IssueIndexManager;
import com.atlassian.jira.issue.util.IssueUpdater;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.BuildUtilsInfo;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.googlecode.jsu.util.WorkflowUtils;
import com.fenvedex.groovy.GroovyExpression;
import com.fenvedex.groovy.ScriptManager;
import com.fenvedex.jmwe.PreferencesService;
import com.fenvedex.jmwe.logging.LogManagerFactory;
import com.fenvedex.jmwe.logging.models.ExecutionLocation;
import com.fenvedex.jmwe.logging.services.ExecutionLogsService;
import com.fenvedex.jmwe.plugins.GenericUserService;
import com.fenvedex.jmwe.plugins.WorkflowContext;
import com.fenvedex.workflow.utils.FieldValueHolder;
import com.fenvedex.workflow.utils.FieldValueService;
import com.fenvedex.workflow.utils.MyIssueChangeHolder;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.WorkflowException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Uses workflowUtils, logManager and the issue update and history helpers inherited from
 * AbstractPreserveChangesPostFunction.
 */
public class SetFieldValueFunction extends AbstractPreserveChangesPostFunction {

    private final FieldValueService fieldValueService;
    private final ScriptManager scriptManager;
    private final UserManager userManager;
    private final GenericUserService genericUserService;

    public SetFieldValueFunction(WorkflowUtils workflowUtils, PluginLicenseManager licenseManager,
                                 IssueUpdater issueUpdater, IssueManager issueManager, BuildUtilsInfo buildUtilsInfo,
                                 IssueIndexManager issueIndexManager, FieldValueService fieldValueService,
                                 PreferencesService preferencesService, ScriptManager scriptManager,
                                 LogManagerFactory logManagerFactory, UserManager userManager,
                                 GenericUserService genericUserService, ExecutionLogsService executionLogsService) {
        super(licenseManager, issueUpdater, issueManager, buildUtilsInfo, issueIndexManager, workflowUtils, executionLogsService, preferencesService, scriptManager, logManagerFactory);
        this.fieldValueService = fieldValueService;
        this.scriptManager = scriptManager;
        this.userManager = userManager;
        this.genericUserService = genericUserService;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void executeFunction(Map<String, Object> transientVars, Map<String, String> args, PropertySet ps, final MyIssueChangeHolder holder) throws WorkflowException {
        String fieldKey = args.get("field");
        // Appending is on when appendValues is "yes" in any case, and also when it is exactly "no"
        // while the field key is "issuelinks"; any other value, including an absent one, leaves it
        // off.
        boolean appendValues = "yes".equalsIgnoreCase(args.get("appendValues")) || ("no".equals(args.get("appendValues")) && "issuelinks".equals(fieldKey));
        boolean removeValues = "yes".equalsIgnoreCase(args.get("removeValues"));
        boolean ignoreEmptyValue = "yes".equalsIgnoreCase(args.get("ignoreEmptyValue"));
        // The run-as user is resolved from the args and the caller, and is passed later to both
        // the field write and the issue update.
        ApplicationUser runAsUser = genericUserService.getRunAsUser(transientVars, args, ps, getCallerUser(transientVars, args), getIssue(transientVars));
        Field field = workflowUtils.getFieldFromKey(fieldKey);
        // An unknown field key makes the whole function fail with IllegalArgumentException instead
        // of skipping the write.
        if (field == null) {
            throw new IllegalArgumentException("Error while executing function : field [" + fieldKey + "] not found");
        }
        MutableIssue issue = getIssue(transientVars);
        Object currentValue = fieldValueService.getFieldValueFromIssue(issue, field, true);
        // The condition script gets currentValue as a variable, and a false result returns before
        // anything on the issue is touched.
        if (!checkConditionalExecution(transientVars, args, ps, x -> x
                .addVariable("currentValue", currentValue)
                .evalAsBoolean())) return;

        // For literal values the decoded text is used as the value, and for the other two
        // valueTypes it is the script source.
        String value = Utils.decodeTemplate(args.get("value"));
        boolean useGroovy = "expression".equals(args.get("valueType"));
        boolean useTemplate = "template".equals(args.get("valueType"));

        // With copyOnlyIfNotSet set to "yes", the field is written only when it is empty or
        // appending is on; e.g. a current value [A] with append off leaves the issue unchanged. A
        // null value, an empty collection, or any other copyOnlyIfNotSet value always passes.
        if (currentValue == null ||
                (currentValue instanceof Collection && ((Collection) currentValue).isEmpty()) ||
                appendValues || args.get("copyOnlyIfNotSet") == null || !args.get("copyOnlyIfNotSet").equalsIgnoreCase("yes")) {

            FieldValueHolder newValue;
            if (useGroovy || useTemplate) {
                // The location context is pushed before evaluation and popped after the holder is
                // built, so log entries from the script are attributed to the Value script.
                logManager.pushLocationContext(new ExecutionLocation.GroovyScript("Value"));
                GroovyExpression expression = new GroovyExpression(value,
                        new WorkflowContext(transientVars, args, ps).toString(), scriptManager);
                expression.addVariable("transientVars", transientVars);
                expression.addIssueVariable("issue", issue);
                expression.addIssueVariable("originalIssue", getOriginalIssue(transientVars));
                expression.addVariable("currentValue", currentValue);

                Object res;
                if (useGroovy) {
                    res = expression.eval();
                } else {
                    res = expression.evalTemplate();
                }
                newValue = fieldValueService.createFieldValueHolderFomGroovyResult(res, fieldKey);
                logManager.popLocationContext();
            } else {
                newValue = new FieldValueHolder(value);
            }
            // Removal is checked before appending, so when both options are on for a collection
            // field only removal happens; a non-collection current value skips both and is simply
            // overwritten.
            if (currentValue instanceof Collection && removeValues) {
                // Items to remove are the Groovy result as-is, or the template or literal text
                // split on commas.
                List<Object> newValues = getTemporaryValue(newValue, !useGroovy);

                // Each current item is compared in scalar form; e.g. a current value [A, B, C]
                // with value "B,C" keeps [A].
                List<?> temp = ((Collection<?>) currentValue).stream()
                        .filter(val -> !newValues
                                .contains(fieldValueService.convertToScalar(val, field)))
                        .collect(Collectors.toList());

                newValue = fieldValueService.createFieldValueHolder(field.getId(), temp, false);
            } else if (currentValue instanceof Collection && appendValues) {
                // New items come first, followed by every current item, and duplicates are not
                // filtered at this step.
                Collection<Object> newValues = getTemporaryValue(newValue, !useGroovy);
                newValues.addAll((Collection) currentValue);
                newValue = fieldValueService.createFieldValueHolder(field.getId(), newValues, false);
            }

            // Under ignoreEmptyValue an empty result leaves the field as it was instead of
            // clearing it.
            if (ignoreEmptyValue && newValue.isEmpty()) return;
            fieldValueService.setFieldValue(issue, field, newValue, null, holder, false,
                    "yes".equalsIgnoreCase(args.get("createMissingValues")), runAsUser, false);

            // The issue is saved and history is recorded only when
            // shouldUpdateIssueAndGenerateHistory allows it, and both calls use the change items
            // gathered in holder.
            if (shouldUpdateIssueAndGenerateHistory(issue, transientVars, args)) {
                updateIssue(issue, holder.getChangeItems(), runAsUser, false, true);
                recordChangesForIssue(runAsUser, issue, holder.getChangeItems());
            }

        }
    }

    /**
     * Builds a mutable list from a holder. isTemplate is true for template and literal values,
     * whose text is split on commas, e.g. "x,y" gives [x, y]. A Groovy result that is a collection
     * is copied item by item, and any other result, including null, becomes a one-item list.
     */
    private List<Object> getTemporaryValue(FieldValueHolder fvh, boolean isTemplate) {
        List<Object> newList = new ArrayList<>();
        if (!isTemplate) {
            Object values = fvh.getOriginalValue();
            if (values instanceof Collection)
                newList.addAll((Collection) values);
            else
                newList.add(values);
        } else {
            newList.addAll(fvh.getMultiValues(",", false));
        }
        return newList;
    }
}
