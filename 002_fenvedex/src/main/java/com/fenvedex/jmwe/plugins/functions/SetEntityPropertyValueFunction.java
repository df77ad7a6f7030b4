/*
 * Writes a value into a named entity property of the current issue, its project or the calling
 * user, computing the value from a Groovy expression or a template in a workflow post-function.
 * executeFunction reads the property's current value first, then uses it in the
 * conditional-execution check and as the currentValue variable of the value script. A blank result
 * deletes the property, unless empty values are ignored or no current value exists; any other
 * result is validated and stored through the matching property service. A failed delete
 * validation, set validation or set ends in an IllegalArgumentException.
 */
package com.fenvedex.jmwe.plugins.functions;

import com.atlassian.jira.bc.ServiceResult;
import com.atlassian.jira.bc.issue.properties.IssuePropertyService;
import com.atlassian.jira.bc.project.property.ProjectPropertyService;
import com.atlassian.jira.bc.user.UserPropertyService;
import com.atlassian.jira.entity.property.EntityProperty;
import com.atlassian.jira.entity.property.EntityPropertyOptions;
import com.atlassian.jira.entity.property.EntityPropertyService;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.index.IssueIndexManager;
import com.atlassian.jira.issue.util.IssueUpdater;
import com.atlassian.jira.util.BuildUtilsInfo;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.googlecode.jsu.util.ErrorCollectionUtils;
import com.googlecode.jsu.util.WorkflowUtils;
import com.fenvedex.groovy.GroovyExpression;
import com.fenvedex.groovy.ScriptManager;
import com.fenvedex.jmwe.PreferencesService;
import com.fenvedex.jmwe.logging.LogManagerFactory;
import com.fenvedex.jmwe.logging.models.ExecutionLocation;
import com.fenvedex.jmwe.logging.services.ExecutionLogsService;
import com.fenvedex.jmwe.plugins.WorkflowContext;
import com.fenvedex.workflow.utils.FieldValueService;
import com.fenvedex.workflow.utils.MyIssueChangeHolder;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.WorkflowException;

import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang.StringUtils;

public class SetEntityPropertyValueFunction extends AbstractPreserveChangesPostFunction {

    private final FieldValueService fieldValueService;
    private final ScriptManager scriptManager;
    private final IssuePropertyService issuePropertyService;
    private final UserPropertyService userPropertyService;
    private final ProjectPropertyService projectPropertyService;


    public SetEntityPropertyValueFunction(WorkflowUtils workflowUtils,
                                          PluginLicenseManager pluginLicenseManager,
                                          IssueUpdater issueUpdater,
                                          IssueManager issueManager,
                                          BuildUtilsInfo buildUtilsInfo,
                                          IssueIndexManager indexManager,
                                          FieldValueService fieldValueService,
                                          PreferencesService preferencesService,
                                          ScriptManager scriptManager,
                                          IssuePropertyService issuePropertyService,
                                          UserPropertyService userPropertyService,
                                          ProjectPropertyService projectPropertyService,
                                          LogManagerFactory logManagerFactory,
                                          ExecutionLogsService executionLogsService

    )
    {
        super(pluginLicenseManager, issueUpdater, issueManager, buildUtilsInfo, indexManager, workflowUtils, executionLogsService, preferencesService, scriptManager, logManagerFactory);
        this.fieldValueService = fieldValueService;
        this.scriptManager = scriptManager;
        this.issuePropertyService = issuePropertyService;
        this.userPropertyService = userPropertyService;
        this.projectPropertyService = projectPropertyService;
    }

    @Override
    public void executeFunction(Map<String, Object> transientVars, Map<String, String> args, PropertySet ps, MyIssueChangeHolder holder) throws WorkflowException {

        // ignoreEmptyValue matches "yes" in any letter case; copyOnlyIfNotSet is compared the same
        // way further down.
        final boolean ignoreEmptyValue = "yes".equalsIgnoreCase(args.get("ignoreEmptyValue"));
        final String entity = args.get("entity");
        final String propertyName = args.get("propertyName");
        final String copyOnlyIfNotSet = args.get("copyOnlyIfNotSet");
        MutableIssue issue = getIssue(transientVars);

        // Rejecting a blank or missing entity here also keeps the switches below from receiving
        // null, since switching on a null String throws NullPointerException.
        if (StringUtils.isBlank(entity)) {
            throw new IllegalArgumentException("Error while executing function : no entity type specified");
        }

        String currentValue = null;
        // Each branch reads the property with permission checks skipped; an invalid result or
        // absent property leaves currentValue null. Any entity other than the three names reads
        // nothing here, while the writes below treat it as "user" through their default branches.
        switch (entity) {

            case "issue": {
                final EntityPropertyService.PropertyResult result =  issuePropertyService.getProperty(getCallerUser(transientVars, args), issue.getId(), propertyName, new EntityPropertyOptions.Builder().skipPermissionChecks().build());
                if (result.isValid()) {
                    final EntityProperty entityProperty = FieldValueService.getEntityPropertyOrNull(result);
                    if (entityProperty != null) {
                        currentValue = entityProperty.getValue();
                    }
                }
                break;
            }

            case "project": {
                EntityPropertyService.PropertyResult projectPropertyResult = projectPropertyService.getProperty(getCallerUser(transientVars, args), issue.getProjectId(), propertyName, new EntityPropertyOptions.Builder().skipPermissionChecks().build());
                if (projectPropertyResult.isValid()) {
                    final EntityProperty entityProperty = FieldValueService.getEntityPropertyOrNull(projectPropertyResult);
                    if (entityProperty != null) {
                        currentValue = entityProperty.getValue();
                    }
                }
                break;
            }

            case "user": {
                // The property belongs to the calling user, who is also the user making the
                // lookup.
                EntityPropertyService.PropertyResult userPropertyResult = userPropertyService.getProperty(getCallerUser(transientVars, args), getCallerUser(transientVars, args).getId(), propertyName, new EntityPropertyOptions.Builder().skipPermissionChecks().build());
                if (userPropertyResult.isValid()) {
                    final EntityProperty entityProperty = FieldValueService.getEntityPropertyOrNull(userPropertyResult);
                    if (entityProperty != null) {
                        currentValue = entityProperty.getValue();
                    }
                }
                break;
            }
        }
        // The lambda needs an effectively final copy, because currentValue is assigned in several
        // branches above.
        String finalCurrentValue = currentValue;
        // The condition script sees the property's current value as currentValue; a false result
        // ends the function before the value script is evaluated.
        if (!checkConditionalExecution(transientVars, args, ps, x -> x.addVariable("currentValue", finalCurrentValue ).evalAsBoolean()))
            return;


        String value = Utils.decodeTemplate(args.get("value"));

        // Only "expression" selects Groovy evaluation; every other valueType, including a missing
        // one, is evaluated as a template below.
        boolean useGroovy = "expression".equals(args.get("valueType"));
        boolean useTemplate = "template".equals(args.get("valueType"));

        // The property is written unless copyOnlyIfNotSet is "yes" and a value already exists. For
        // example, with copyOnlyIfNotSet "yes", a current value of "5" ends the function here,
        // while a missing property lets it continue.
        boolean change =  currentValue == null || !"yes".equalsIgnoreCase(copyOnlyIfNotSet);
        if (!change)
            return;

        // The location context labels log output from the value script and is popped after
        // evaluation.
        logManager.pushLocationContext(new ExecutionLocation.GroovyScript("Value"));
        GroovyExpression expression = new GroovyExpression(value,
                new WorkflowContext(transientVars, args, ps).toString(),
                scriptManager
        );

        // The script can read transientVars, issue, originalIssue and currentValue, which is null
        // when the property has no value.
        expression.addVariable("transientVars", transientVars);
        expression.addIssueVariable("issue", issue);
        expression.addIssueVariable("originalIssue", getOriginalIssue(transientVars));
        expression.addVariable("currentValue", currentValue);

        String newValue;
        if(useGroovy) {
            // Objects.toString with a null default keeps a null script result as null, so it
            // counts as blank below instead of becoming the text "null".
            newValue = Objects.toString(expression.eval(), null);
        } else {
            newValue = expression.evalTemplate();
        }

        logManager.popLocationContext();

        // A blank result is dropped when empty values are ignored or when there is no current
        // value to remove. For instance, with ignoreEmptyValue off and a current value "x", an
        // empty result goes on to delete the property.
        if((ignoreEmptyValue || currentValue == null) && StringUtils.isBlank(newValue)) {
            return;
        }

        ServiceResult r;
        // Deletion is validated first and performed only if validation passes; r keeps the
        // validation result, so the final check reports only a failed validation.
        if (StringUtils.isBlank(newValue)) {
            switch (entity) {
                case "issue":
                    r = issuePropertyService.validateDeleteProperty(getCallerUser(transientVars, args), issue.getId(), propertyName, new EntityPropertyOptions.Builder().skipPermissionChecks().build());
                    if (r.isValid()) {
                        issuePropertyService.deleteProperty(getCallerUser(transientVars, args), (EntityPropertyService.DeletePropertyValidationResult) r);
                    }
                    break;
                case "project":
                    r = projectPropertyService.validateDeleteProperty(getCallerUser(transientVars, args), issue.getProjectId(), propertyName, new EntityPropertyOptions.Builder().skipPermissionChecks().build());
                    if (r.isValid()) {
                        projectPropertyService.deleteProperty(getCallerUser(transientVars, args), (EntityPropertyService.DeletePropertyValidationResult) r);
                    }
                    break;
                case "user":
                default:
                    r = userPropertyService.validateDeleteProperty(getCallerUser(transientVars, args), getCallerUser(transientVars, args).getId(), propertyName, new EntityPropertyOptions.Builder().skipPermissionChecks().build());
                    if (r.isValid()) {
                        userPropertyService.deleteProperty(getCallerUser(transientVars, args), (EntityPropertyService.DeletePropertyValidationResult) r);
                    }
                    break;
            }
        } else {
            // Setting also validates first, then replaces r with the result of setProperty, so the
            // final check covers both a failed validation and a failed store.
            switch (entity) {
                case "issue":
                    r = issuePropertyService.validateSetProperty(getCallerUser(transientVars, args), issue.getId(), new EntityPropertyService.PropertyInput(newValue, propertyName), new EntityPropertyOptions.Builder().skipPermissionChecks().build());
                    if (r.isValid()) {
                        r = issuePropertyService.setProperty(getCallerUser(transientVars, args), (EntityPropertyService.SetPropertyValidationResult) r);
                    }
                    break;
                case "project":
                    r = projectPropertyService.validateSetProperty(getCallerUser(transientVars, args), issue.getProjectId(), new EntityPropertyService.PropertyInput(newValue, propertyName), new EntityPropertyOptions.Builder().skipPermissionChecks().build());
                    if (r.isValid()) {
                        r = projectPropertyService.setProperty(getCallerUser(transientVars, args), (EntityPropertyService.SetPropertyValidationResult) r);
                    }
                    break;
                case "user":
                default:
                    r = userPropertyService.validateSetProperty(getCallerUser(transientVars, args), getCallerUser(transientVars, args).getId(), new EntityPropertyService.PropertyInput(newValue, propertyName), new EntityPropertyOptions.Builder().skipPermissionChecks().build());
                    if (r.isValid()) {
                        r = userPropertyService.setProperty(getCallerUser(transientVars, args), (EntityPropertyService.SetPropertyValidationResult) r);
                    }
                    break;
            }
        }
        // An invalid result is turned into one message built from the service's error collection
        // and thrown from executeFunction.
        if (!r.isValid()) {
            final ErrorCollection errorCollection = r.getErrorCollection();
            final String errMsg = ErrorCollectionUtils.buildErrorMessage(errorCollection, "Property could not be set because of error(s)");
            throw new IllegalArgumentException(errMsg);
        }

}}
