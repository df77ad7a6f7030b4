/*
 * Backs the configuration screens of a workflow post-function that sends an email about an issue.
 * Stored descriptor arguments are turned into Velocity parameters for the view and edit screens,
 * and submitted form values are turned back into descriptor arguments, with defaults for anything
 * missing. Free-text values such as the subject, the bodies, the recipient scripts and the sender
 * details are encoded when saved and decoded for display. The view also resolves stored project
 * role IDs and field keys into readable names through the role and field managers.
 */
package com.fenvedex.jmwe.plugins.functions;

import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.plugin.workflow.WorkflowPluginFunctionFactory;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.upm.license.storage.lib.ThirdPartyPluginLicenseStorageManager;
import com.opensymphony.workflow.loader.AbstractDescriptor;
import com.opensymphony.workflow.loader.FunctionDescriptor;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WorkflowEmailIssueFunction extends AbstractConditionalWorkflowFunction implements WorkflowPluginFunctionFactory {
	private Logger log = LoggerFactory.getLogger(WorkflowEmailIssueFunction.class);

	/**
	 * Resolves the comma-separated project role IDs in toRoleMembers to role names for display.
	 */
	private final ProjectRoleManager projectRoleManager;
	/**
	 * Resolves the comma-separated field keys in toUserFields to field names for display.
	 */
	private final FieldManager fieldManager;
	
	public WorkflowEmailIssueFunction(ThirdPartyPluginLicenseStorageManager licenseManager,
			ProjectRoleManager projectRoleManager,
			FieldManager fieldManager) {
		super(licenseManager);
		
		this.projectRoleManager = projectRoleManager;
		this.fieldManager = fieldManager;
	}
	
	/**
	 * Fills input parameters first, then overlays the stored values, then lets the parent add its
	 * own edit parameters.
	 */
	@Override
	protected void getVelocityParamsForEdit(Map velocityParams, AbstractDescriptor descriptor) {
		getVelocityParamsForInput(velocityParams);
        getVelocityParamsForView(velocityParams, descriptor);
        super.getVelocityParamsForEdit(velocityParams, descriptor);
	}

	protected void getVelocityParamsForInput(Map velocityParams) {
		// no additional parameters required
	}

	@Override
	protected void getVelocityParamsForView(Map velocityParams,
			AbstractDescriptor descriptor) {
        // Only keys that are stored in encoded form pass through decodeTemplate. The recipient
        // flags, lists and attachment settings are shown exactly as stored.
        FunctionDescriptor functionDescriptor = (FunctionDescriptor) descriptor;
        velocityParams.put("subject", Utils.decodeTemplate((String) functionDescriptor.getArgs().get("subject")));
        velocityParams.put("htmlBody", Utils.decodeTemplate((String) functionDescriptor.getArgs().get("htmlBody")));
        velocityParams.put("textBody", Utils.decodeTemplate((String) functionDescriptor.getArgs().get("textBody")));
        velocityParams.put("toReporter", functionDescriptor.getArgs().get("toReporter"));
        velocityParams.put("toAssignee", functionDescriptor.getArgs().get("toAssignee"));
        velocityParams.put("toWatchers", functionDescriptor.getArgs().get("toWatchers"));
        velocityParams.put("toVoters", functionDescriptor.getArgs().get("toVoters"));
        velocityParams.put("toUsers", functionDescriptor.getArgs().get("toUsers"));
        Object toUserFields = functionDescriptor.getArgs().get("toUserFields");
        velocityParams.put("toUserFields", toUserFields);
        velocityParams.put("toUsersScript", Utils.decodeTemplate((String) functionDescriptor.getArgs().get("toUsersScript")));
        velocityParams.put("excludeUsersScript", Utils.decodeTemplate((String) functionDescriptor.getArgs().get("excludeUsersScript")));
        velocityParams.put("toGroups", functionDescriptor.getArgs().get("toGroups"));
        String toRoleMembers = (String)functionDescriptor.getArgs().get("toRoleMembers");
        velocityParams.put("toRoleMembers", toRoleMembers);
        velocityParams.put("toEmailAddresses", Utils.decodeTemplate((String) functionDescriptor.getArgs().get("toEmailAddresses")));
        velocityParams.put("replyToProject", functionDescriptor.getArgs().get("replyToProject"));
        velocityParams.put("template", functionDescriptor.getArgs().get("template"));
        velocityParams.put("attachments", functionDescriptor.getArgs().get("attachments"));
        velocityParams.put("attachmentsScript", functionDescriptor.getArgs().get("attachmentsScript"));
        velocityParams.put("useFromName", functionDescriptor.getArgs().get("useFromName"));
        velocityParams.put("fromName", Utils.decodeTemplate((String) functionDescriptor.getArgs().get("fromName")));
        velocityParams.put("useFromEmail", functionDescriptor.getArgs().get("useFromEmail"));
        velocityParams.put("fromEmailAddress", Utils.decodeTemplate((String) functionDescriptor.getArgs().get("fromEmailAddress")));
        
        // Role IDs are handled one at a time, so a bad entry is logged and skipped without
        // stopping the rest. For "10002,abc,99999", "abc" is logged as invalid, 99999 is logged if
        // no role has that ID, and the names that were found are joined with commas.
        List<String> roleNames = new ArrayList<String>();
        if (!StringUtils.isEmpty(toRoleMembers)) {
        	
        	for (String roleId : toRoleMembers.split(",")) {
        		try {
        			// Long.parseLong throws NumberFormatException for empty or non-numeric
        			// entries. This includes entries with spaces around them, as in the second
        			// entry of "10002, 10003".
        			Long roleIdNum = Long.parseLong(roleId);
        			ProjectRole projectRole = this.projectRoleManager.getProjectRole(roleIdNum);
        			if (projectRole != null) {
        				roleNames.add(projectRole.getName());
        			} else {
        				log.error("No project role with ID: " + roleId);
        			}
        		} catch (NumberFormatException nfe) {
        			log.error("Invalid project role ID: " + roleId);
        		}
        	}
        	
        	// toRoleMemberNames is set only when toRoleMembers is non-empty, and it is an empty
        	// string when no ID resolved.
        	velocityParams.put("toRoleMemberNames", StringUtils.join(roleNames, ","));
        }
        
        // The stored value is cast to CharSequence and then to String, so this block expects the
        // field keys as one comma-separated string. A null or empty value leaves toUserFieldNames
        // unset.
        if (!StringUtils.isEmpty((CharSequence) toUserFields)) {
        	boolean bFirst = true;
        	StringBuilder sb = new StringBuilder();
        	
        	for (String fieldKey : ((String)toUserFields).split(",")) {
        		// The flag puts the ", " separator before every key except the first.
        		if (bFirst) {
        			bFirst = false;
        		} else {
        			sb.append(", ");
        		}
        		
	        	Field f = this.fieldManager.getField(fieldKey);
	        	// Unknown keys stay visible in the list. For "a,b" where only a is a known field,
	        	// the result is a's name followed by ", Invalid field (b)".
	        	if (f == null) {
	        		sb.append("Invalid field (" + fieldKey + ")");
	        	} else {
	        		sb.append(f.getName());
	        	}
        	}
        	
        	velocityParams.put("toUserFieldNames", sb.toString());
        }
        
        velocityParams.put("runAsUser", functionDescriptor.getArgs().get("runAsUser"));
              
        super.getVelocityParamsForView(velocityParams, descriptor);

	}

	/**
	 * Each form value is extracted in its own try block, so a failed extraction affects only that
	 * key. Missing flags default to "no", missing texts and lists default to an empty string, and
	 * missing attachments default to "no-attachment".
	 */
	@Override
	public Map<String, String> getDescriptorParams(Map velocityParams) {
		Map<String, String> params = new HashMap<String, String>();
        String groovyExpression;
        try {
            // Subject has no default: when extraction fails, an error is logged and the key is
            // left out of the returned map.
            groovyExpression = Utils.encodeTemplate(extractSingleParam(velocityParams, "subject"));
            params.put("subject", groovyExpression);
        } catch (IllegalArgumentException e) {
            log.error("Email issue post-function: Subject is required");
        }
        try {
            // Stored encoded, matching the decodeTemplate call for this key in the view.
            String val = Utils.encodeTemplate(extractSingleParam(velocityParams, "htmlBody"));
            params.put("htmlBody", val);
        } catch (IllegalArgumentException e) {
            // A missing body is stored as an empty string rather than left out, so the key is
            // present after saving.
            params.put("htmlBody",  "");
        }
        try {
            String val = Utils.encodeTemplate(extractSingleParam(velocityParams, "textBody"));
            params.put("textBody", val);
        } catch (IllegalArgumentException e) {
            params.put("textBody", "");
        }
        try {
            String val = extractSingleParam(velocityParams, "toReporter");
            params.put("toReporter", val);
        } catch (IllegalArgumentException e) {
            params.put("toReporter", "no");
        }
        try {
            String val = extractSingleParam(velocityParams, "toAssignee");
            params.put("toAssignee", val);
        } catch (IllegalArgumentException e) {
            params.put("toAssignee", "no");
        }
        try {
            String val = extractSingleParam(velocityParams, "toWatchers");
            params.put("toWatchers", val);
        } catch (IllegalArgumentException e) {
            params.put("toWatchers", "no");
        }
        try {
            String val = extractSingleParam(velocityParams, "toVoters");
            params.put("toVoters", val);
        } catch (IllegalArgumentException e) {
            params.put("toVoters", "no");
        }
        try {
            String val = extractSingleParam(velocityParams, "toUsers");
            params.put("toUsers", val);
        } catch (IllegalArgumentException e) {
            params.put("toUsers", "");
        }
        try {
            String val = extractSingleParam(velocityParams, "toUserFields");
            params.put("toUserFields", val);
        } catch (IllegalArgumentException e) {
            params.put("toUserFields","");
        }
        try {
            String val = Utils.encodeTemplate(extractSingleParam(velocityParams, "toUsersScript"));
            params.put("toUsersScript", val);
        } catch (IllegalArgumentException e) {
            params.put("toUsersScript", "");
        }
        try {
            String val = Utils.encodeTemplate(extractSingleParam(velocityParams, "excludeUsersScript"));
            params.put("excludeUsersScript", val);
        } catch (IllegalArgumentException e) {
            params.put("excludeUsersScript", "");
        }
        try {
            String val = extractSingleParam(velocityParams, "toGroups");
            params.put("toGroups", val);
        } catch (IllegalArgumentException e) {
            params.put("toGroups", "");
        }
        try {
            String val = extractSingleParam(velocityParams, "toRoleMembers");
            params.put("toRoleMembers", val);
        } catch (IllegalArgumentException e) {
            params.put("toRoleMembers", "");
        }
        try {
            String val = Utils.encodeTemplate(extractSingleParam(velocityParams, "toEmailAddresses"));
            params.put("toEmailAddresses", val);
        } catch (IllegalArgumentException e) {
            params.put("toEmailAddresses", "");
        }
        // Template has no default: the key stays out of the map when extraction fails.
        try {
            String val = extractSingleParam(velocityParams, "template");
            params.put("template", val);
        } catch (IllegalArgumentException e) {
            params.remove("template");
        }
        try {
            String val = extractSingleParam(velocityParams, "replyToProject");
            params.put("replyToProject", val);
        } catch (IllegalArgumentException e) {
            params.put("replyToProject", "no");
        }
        try {
            String val = extractSingleParam(velocityParams, "attachments");
            params.put("attachments", val);
        } catch (IllegalArgumentException e) {
            params.put("attachments", "no-attachment");
        }
        // attachmentsScript is stored as submitted, without encoding, which matches the view,
        // where it is shown without decoding.
        try {
            String val = extractSingleParam(velocityParams, "attachmentsScript");
            params.put("attachmentsScript", val);
        } catch (IllegalArgumentException e) {
            params.put("attachmentsScript", "");
        }
        try {
            String val = extractSingleParam(velocityParams, "useFromName");
            params.put("useFromName", val);
        } catch (IllegalArgumentException e) {
            params.put("useFromName", "no");
        }
        try {
            String val = Utils.encodeTemplate(extractSingleParam(velocityParams, "fromName"));
            params.put("fromName", val);
        } catch (IllegalArgumentException e) {
            params.put("fromName", "");
        }
        try {
            String val = extractSingleParam(velocityParams, "useFromEmail");
            params.put("useFromEmail", val);
        } catch (IllegalArgumentException e) {
            params.put("useFromEmail", "no");
        }
        try {
            String val = Utils.encodeTemplate(extractSingleParam(velocityParams, "fromEmailAddress"));
            params.put("fromEmailAddress", val);
        } catch (IllegalArgumentException e) {
            params.put("fromEmailAddress", "");
        }
        
        // runAsUser is optional and is simply left out, without logging, when extraction fails.
        try {
        	params.put("runAsUser", extractSingleParam(velocityParams, "runAsUser"));
        } catch (IllegalArgumentException e) { }
        
        // Parent parameters are merged last and replace any key of the same name set above.
        params.putAll((Map<String, String>) super.getDescriptorParams(velocityParams));
        
        return params;
	}

	/**
	 * Returns AFTER_CREATE as the only placement constraint, whatever the descriptor holds.
	 */
	@Override
	protected EnumSet<Constraints> getPositionConstraints(FunctionDescriptor functionDescriptor) {
		return EnumSet.of(Constraints.AFTER_CREATE);
	}

}
