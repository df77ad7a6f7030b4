/*
 * Translates between issue field ids and the field names that appear in change history items, in
 * both directions. A fixed two-way table covers the built-in fields and is always consulted first.
 * Anything it does not hold is resolved through the CustomFieldManager passed in: by id in
 * getHistoryNames, or by name in getFieldId and getFieldIds. The only shared state is the static
 * table, which is filled once at class load and only read afterwards.
 */
package com.fenvedex.workflow.utils;

import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.Field;
import com.opensymphony.module.propertyset.PropertySet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.collections.BidiMap;
import org.apache.commons.collections.bidimap.TreeBidiMap;

public class FieldNameMapper {

	/**
	 * Maps field id (key) to history name (value); a TreeBidiMap keeps both sides unique, so
	 * getKey can turn a history name back into exactly one id.
	 */
	static private BidiMap nameMap;

	static {
		nameMap = new TreeBidiMap();

		nameMap.put("project", "project");
		nameMap.put("versions", "Version");
		nameMap.put("assignee", "assignee");
		nameMap.put("reporter", "reporter");
		nameMap.put("components", "Component");
		nameMap.put("description", "description");
		nameMap.put("duedate", "duedate");
		nameMap.put("environment", "environment");
		nameMap.put("fixVersions", "Fix Version");
		nameMap.put("issuekey", "Key");
		nameMap.put("issuetype", "issuetype");
		nameMap.put("priority", "priority");
		nameMap.put("security", "security");
		nameMap.put("summary", "summary");
		nameMap.put("status", "status");
		nameMap.put("resolution", "resolution");
		nameMap.put("labels", "labels");
		nameMap.put("worklog", "WorklogId");
		nameMap.put("timeoriginalestimate", "timeoriginalestimate");
		nameMap.put("timeestimate", "timeestimate");
		nameMap.put("timespent", "timespent");
		nameMap.put("issuelinks", "Link");
		nameMap.put("attachment", "Attachment");
		
	}

	static public List<String> getHistoryNames(String fieldId, CustomFieldManager customFieldManager) {

		String nameInChangeItem = (String) nameMap.get(fieldId);
		if (nameInChangeItem != null)
			return Collections.singletonList(nameInChangeItem);

		// Only ids with the customfield_ prefix are looked up as custom fields; any other id
		// missing from the table, or an unknown custom field, yields an empty list.
		if (fieldId.startsWith("customfield_")) {
			List<String> names=new ArrayList<>();
			
			CustomField customField = customFieldManager.getCustomFieldObject(fieldId);
			if (customField != null) {
				// The untranslated name comes first, followed by each stored string whose property
				// key starts with the built prefix, so one field can match several history names.
				names.add(customField.getUntranslatedName());

		        PropertySet propertySet = customField.getPropertySet();
	            Collection<String> keys = propertySet.getKeys();
	            keys.stream().filter(i->i instanceof String).filter(k->k.startsWith("jira.translation.custom.field"+fieldId+".name"))
	        		.forEach(k -> names.add(propertySet.getString(k)));	
				return names;
			}
		}
		return Collections.emptyList();
	}

	static public String getFieldId(String historyName, Issue issue, CustomFieldManager customFieldManager) {

		String fieldId = (String) nameMap.getKey(historyName);

		if (fieldId != null) {
			return fieldId;
		}

		List<CustomField> fields;

		if (issue == null) {
			CustomField customField = customFieldManager.getCustomFieldObjectByName(historyName);
			return customField == null ? null : customField.getId();

		}else
			fields = customFieldManager.getCustomFieldObjects(issue);
		
		// When several of the issue's custom fields share the name, findAny returns just one of
		// their ids.
		Optional<String> value = fields.stream().filter(cf -> cf.getName().equals(historyName)).findAny().map(Field::getId);
		return value.orElse(null);
	}

	/**
	 * Unlike getFieldId, this skips the built-in table and needs an issue. It returns the id of
	 * every custom field of the issue whose name equals historyName, or an empty list.
	 */
	public static List<String> getFieldIds(String historyName, Issue issue, CustomFieldManager customFieldManager) {
		List<CustomField> fields = customFieldManager.getCustomFieldObjects(issue);
		return fields.stream().filter(cf -> cf.getName().equals(historyName)).map(Field::getId).collect(Collectors.toList());
	}

}
