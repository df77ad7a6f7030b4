/*
 * Runs a configured Groovy script during a workflow transition and turns its result into
 * validation errors. doValidate decodes the script, gives it transientVars, issue and
 * originalIssue, evaluates it and then reads the return value. A String or GString is used as the
 * message itself. A Map of field key to message reports one message per field. Anything else is
 * tested for truth, and a false result reports the configured errorMsg. An empty or missing script
 * skips the check.
 */
package com.fenvedex.jmwe.plugins.validators;

import com.atlassian.jira.issue.fields.Field;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.googlecode.jsu.annotation.Argument;
import com.googlecode.jsu.util.FieldCollectionsUtils;
import com.googlecode.jsu.util.WorkflowUtils;
import com.fenvedex.groovy.GroovyExpression;
import com.fenvedex.groovy.ScriptManager;
import com.fenvedex.jmwe.logging.LogManagerFactory;
import com.fenvedex.jmwe.logging.services.ExecutionLogsService;
import com.fenvedex.jmwe.plugins.WorkflowContext;
import com.fenvedex.jmwe.plugins.functions.Utils;
import com.fenvedex.jsd.adapter.JSDAdapterService;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.InvalidInputException;
import com.opensymphony.workflow.WorkflowException;

import groovy.lang.GString;

import java.util.Map;

import org.apache.commons.lang.StringUtils;

@SuppressWarnings("unused")
public class GroovyValidator extends GenericValidator {

    /**
     * Message reported when a result that is neither text nor a map comes out false.
     */
    @Argument("errorMessage")
    private String errorMsg;

    @Argument("groovyExpression")
    private String groovyExpression;

    @Argument("field")
    private String fieldKey;

    public GroovyValidator(WorkflowUtils workflowUtils,
                           FieldCollectionsUtils fieldCollectionsUtils,
                           PluginLicenseManager licenseManager,
                           ScriptManager scriptManager, JSDAdapterService jsdAdapterService, LogManagerFactory logManagerFactory, ExecutionLogsService executionLogsService) {
        super(workflowUtils, fieldCollectionsUtils, licenseManager,scriptManager,jsdAdapterService,logManagerFactory,executionLogsService);
    }

    protected void doValidate(Map transientVars, Map args, PropertySet ps) throws InvalidInputException,
            WorkflowException {
        // With no script there is nothing to check, so the method returns without calling
        // setExceptionMessage.
        if (groovyExpression == null || groovyExpression.isEmpty()) {
            return;
        } else {
            // Template encoding is undone before the script is built, and the decoded text
            // replaces the field value.
            groovyExpression = Utils.decodeTemplate(groovyExpression);
            GroovyExpression expression = new GroovyExpression(groovyExpression, new WorkflowContext(transientVars,args,ps).toString(), scriptManager);
            expression.addVariable("transientVars", transientVars);
            expression.addIssueVariable("issue",this.getIssue());
            expression.addIssueVariable( "originalIssue",getOriginalIssue());
             Field field = null;
             // The optional field only chooses which field a message is attached to. A key that is
             // not a field is swallowed and leaves field null, so the transition does not fail on
             // it.
             if(StringUtils.isNotBlank(fieldKey)) {
                 try {
                     field = workflowUtils.getFieldFromKey(fieldKey);
                 } catch (Exception ex) {
                     // not a field
                 }
             }
            // The result type chooses the branch below. For example, returning "Summary too short"
            // reports that text, while returning false reports errorMsg.
            Object val = expression.eval();
            if (val instanceof String) {
                setExceptionMessage(field,(String)val,(String)val,transientVars,false);
            } else if (val instanceof GString) {
                setExceptionMessage(field, val.toString(), val.toString(), transientVars,false);
            } else if (val instanceof Map) {
                Map<String,String> map = (Map)val;
                // Entries are reported in the map's iteration order, each against the field named
                // by its key. The loop stops at the first entry whose key or value is not a
                // String, so entries after it are not reported.
                for(Object key: map.keySet()) {
                    if (key instanceof String && map.get(key) instanceof String){
                        Field keyField = workflowUtils.getFieldFromKey((String) key);
                        setExceptionMessage(keyField, map.get(key), map.get(key), transientVars,false);
                    } else {
                        break;
                    }
                }
            } else {
                // Any other result, null included, goes through asBoolean, and only a false
                // outcome reports errorMsg.
                if (!(expression.asBoolean(val))) {
                    setExceptionMessage(field,errorMsg,errorMsg,transientVars,false);
                }
            }
        }
    }

}
