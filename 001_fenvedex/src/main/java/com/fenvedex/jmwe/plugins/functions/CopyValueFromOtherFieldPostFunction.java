/*
 * Workflow post-function that copies one field's value into another field of the issue being
 * transitioned. It reads its options from the args map and stops early if the Groovy condition is
 * false. It then picks the source value, which is either the value before an earlier change in
 * this transition or the issue's current value. A cascading select pair is reduced to one value,
 * and the copy is skipped when the options say so. FieldValueService.setFieldValue writes the
 * value and records the change items in holder, and updateIssue persists them when
 * shouldUpdateCurrentIssue allows it.
 */
package com.fenvedex.jmwe.plugins.functions;

import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.ModifiedValue;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.customfields.impl.CascadingSelectCFType;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.index.IssueIndexManager;
import com.atlassian.jira.issue.util.IssueUpdater;
import com.atlassian.jira.util.BuildUtilsInfo;
import com.atlassian.upm.license.storage.lib.ThirdPartyPluginLicenseStorageManager;
import com.googlecode.jsu.util.WorkflowUtils;
import com.fenvedex.groovy.GroovyExpression;
import com.fenvedex.groovy.ScriptManager;
import com.fenvedex.jmwe.PreferencesService;
import com.fenvedex.workflow.utils.FieldValueHolder;
import com.fenvedex.workflow.utils.FieldValueService;
import com.fenvedex.workflow.utils.MyIssueChangeHolder;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.WorkflowException;

import java.util.Collection;
import java.util.Map;

/**
 * A postfunction class.
 *
 * Sets the value of one field to the value of another
 */
public class CopyValueFromOtherFieldPostFunction extends AbstractPreserveChangesPostFunction
{
    private final FieldValueService fieldValueService;
    private final CustomFieldManager customFieldManager;

    public CopyValueFromOtherFieldPostFunction(WorkflowUtils workflowUtils,
                                               ThirdPartyPluginLicenseStorageManager licenseManager,
                                               IssueUpdater issueUpdater,
                                               IssueManager issueManager,
                                               BuildUtilsInfo buildUtilsInfo,
                                               IssueIndexManager indexManager,
                                               FieldValueService fieldValueService,
                                               CustomFieldManager customFieldManager,
                                               PreferencesService preferencesService,
                                               ScriptManager scriptManager)
    {
	    super(licenseManager,issueUpdater,issueManager,buildUtilsInfo,indexManager,workflowUtils, preferencesService,scriptManager);
        this.fieldValueService = fieldValueService;
        this.customFieldManager = customFieldManager;
    }


	@Override
    @SuppressWarnings("unchecked")
    protected void executeFunction(Map<String, Object> transientVars, Map<String, String> args, PropertySet ps, MyIssueChangeHolder holder)
			throws WorkflowException
    {
		String fieldFromKey = args.get("sourceField");
		String fieldToKey = args.get("destinationField");
		String oldValue = args.get("oldValue");
		// Each yes/no option is on only when its arg equals "yes", ignoring case, so a missing arg
		// means off.
		boolean bOldValue = oldValue != null && oldValue.equalsIgnoreCase("yes");
		String appendValues = args.get("appendValues");
		boolean bAppendValues = appendValues != null && appendValues.equalsIgnoreCase("yes");
		String catenateCascading = args.get("catenateCascading");
		boolean bCatenateCascading = catenateCascading != null && catenateCascading.equalsIgnoreCase("yes");
	    boolean ignoreEmptyValue = "yes".equalsIgnoreCase(args.get("ignoreEmptyValue"));

		Field fieldFrom = workflowUtils.getFieldFromKey(fieldFromKey);
		Field fieldTo = workflowUtils.getFieldFromKey(fieldToKey);
		// When a key does not resolve to a Field, the raw key is used instead; these names appear
		// only in the debug log.
		String fieldFromName = fieldFrom != null ? fieldFrom.getName() : fieldFromKey;
		String fieldToName = fieldTo != null ? fieldTo.getName() : fieldToKey;

		MutableIssue issue = getIssue(transientVars);

		// A null expression means no condition is set; a false result ends the function before any
		// field is read or written.
		GroovyExpression groovyExpression = groovyCondition(transientVars, args, ps);
		if (groovyExpression != null && !groovyExpression.evalAsBoolean())
		{
			return;
		}

		FieldValueHolder sourceValue = null;
		// With oldValue on, and only if the source field was already changed during this
		// transition, the value from before that change is copied; a null map entry falls back to
		// the current value.
		if(bOldValue && issue.getModifiedFields().containsKey(fieldFromKey)){
			ModifiedValue mv = (ModifiedValue)issue.getModifiedFields().get(fieldFromKey);
			if(mv != null){
				sourceValue = fieldValueService.createFieldValueHolder(fieldFromKey,mv.getOldValue());
			}else{
				sourceValue = fieldValueService.createFieldValueHolder(issue,fieldFromKey);
			}

		}
		else{
			sourceValue = fieldValueService.createFieldValueHolder(issue,fieldFromKey);
		}


	    // Returning here leaves the destination untouched, rather than overwriting it with an
	    // empty value.
	    if (ignoreEmptyValue && sourceValue.isEmpty())
	    {
		    return;
	    }

	    //special handling for cascading !! get the second value if cascading has Parent and Child (size=2).
		if (sourceValue.size() == 2 && this.customFieldManager.isCustomField(fieldFromKey) && this.customFieldManager.getCustomFieldObject(fieldFromKey).getCustomFieldType() instanceof CascadingSelectCFType)
		{
			if (bCatenateCascading)
			{
				sourceValue = fieldValueService.createFieldValueHolder(fieldFromKey,sourceValue.getSingleStringValue(" - "));
			}
			else
			{
				sourceValue = fieldValueService.createFieldValueHolder(fieldFromKey,sourceValue.getValue(1));
			}
		}

	    Object currentValue = null;
		// The destination's current value is read only when appending or when checking
		// copyOnlyIfNotSet.
		if (bAppendValues || "yes".equals(args.get("copyOnlyIfNotSet")))
		{
			currentValue = this.fieldValueService.getFieldValueFromIssue(issue,fieldTo,false);
		}

	    // The destination counts as set when its value is non-null and not an empty Collection.
	    // Unlike the other options, copyOnlyIfNotSet is compared case-sensitively.
	    if ("yes".equals(args.get("copyOnlyIfNotSet")) && (currentValue != null && (!(currentValue instanceof Collection) || !((Collection) currentValue).isEmpty())))
	    {
		    return;
	    }

		if (log.isDebugEnabled())
		{
			log.debug(String.format((bAppendValues ? "Adding" : "Copying") +" value [%s] from issue %s field '%s' to '%s'",sourceValue.toString(),issue.getKey(),fieldFromName,fieldToName));
		}
		// The current value is passed only when appending, so it can be combined with the source;
		// null means replace. The last argument is on when createMissingValues is "yes".
		fieldValueService.setFieldValue(
				issue,
				fieldTo,
				sourceValue,
				bAppendValues ? currentValue : null,
				holder,
				false,
				"yes".equalsIgnoreCase(args.get("createMissingValues")));

		// Without this update, the change stays only on the in-memory issue and in holder.
		if (shouldUpdateCurrentIssue(issue,transientVars,args))
		{
			updateIssue(issue,holder.getChangeItems(),getCallerUser(transientVars,args),false,true);
		}
    }

}
