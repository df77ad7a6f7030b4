/*
 * Checks that a sub-task's parent issue is in one of the configured statuses, comparing by status
 * name. Issues without a parent pass, and so do parents without a status object. Otherwise, a
 * parent whose status name is not in the set reports the configured message, or a translated
 * default listing the allowed statuses, with no field attached.
 */
package com.fenvedex.jmwe.plugins.validators;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.googlecode.jsu.annotation.Argument;
import com.googlecode.jsu.util.FieldCollectionsUtils;
import com.googlecode.jsu.util.WorkflowUtils;
import com.fenvedex.groovy.ScriptManager;
import com.fenvedex.jmwe.logging.LogManagerFactory;
import com.fenvedex.jmwe.logging.services.ExecutionLogsService;
import com.fenvedex.jsd.adapter.JSDAdapterService;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.InvalidInputException;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

public class ParentStatusValidator extends GenericValidator {

    private final I18nResolver i18nResolver;
    /**
     * Raw argument text that WorkflowParentStatusValidator.getStringSet turns into the set of
     * allowed status names.
     */
    @Argument("jira.parentstatuses")
    private String parentStatuses;
    @Argument("errorMessage")
    private String errorMsg;

    public ParentStatusValidator(WorkflowUtils workflowUtils,
                                 FieldCollectionsUtils fieldCollectionsUtils,
                                 PluginLicenseManager licenseManager,
                                 I18nResolver i18nResolver,
                                 ScriptManager scriptManager, JSDAdapterService jsdAdapterService, LogManagerFactory logManagerFactory, ExecutionLogsService executionLogsService) {
        super(workflowUtils, fieldCollectionsUtils, licenseManager,scriptManager,jsdAdapterService,logManagerFactory,executionLogsService);
        this.i18nResolver = i18nResolver;

    }

    public void doValidate(Map transientVars, Map args, PropertySet ps) throws InvalidInputException {
        Issue genericIssue = getIssue();

        Set<String> statuses = WorkflowParentStatusValidator.getStringSet(parentStatuses);
        Issue parentIssue=genericIssue.getParentObject();
        if (parentIssue==null){
            return;
        }
        Status parentStatus=parentIssue.getStatusObject();

        // Matching uses getName, so the configured entries must be status names, not ids. A parent
        // whose status name is outside the set fails.
        if ((parentStatus != null) && !statuses.contains(parentStatus.getName())) {
            // A blank errorMsg falls back to the default text, and the status list is HTML-escaped
            // before it is inserted.
            String message = StringUtils.isNotBlank(this.errorMsg) ? this.errorMsg : i18nResolver.getText("com.fenvedex.jmwe.parent.status.validator.msg", StringEscapeUtils.escapeHtml(statuses.toString()));
            setExceptionMessage(null ,message,message,transientVars,false);
        }
    }


}
