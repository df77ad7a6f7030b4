/*
 * Translates between issue field ids and the names getHistoryId returns for them. System fields go
 * through a fixed two-way table, and custom fields go through the custom field manager.
 * getHistoryId looks the id up in the table and, for ids starting with customfield_, falls back to
 * the field's untranslated name. getFieldId does the reverse lookup by name. Both return null when
 * nothing matches.
 */
package com.fenvedex.workflow.utils;

import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.fields.CustomField;

import org.apache.commons.collections.BidiMap;
import org.apache.commons.collections.bidimap.TreeBidiMap;

public class FieldNameMapper {

    /**
     * Two-way map: keys and values must each be unique, since a repeated value would replace the
     * earlier pair and break the reverse lookup in getFieldId.
     */
    private static BidiMap nameMap = new TreeBidiMap();
    
    static {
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
        nameMap.put( "issuetype", "issuetype");
        nameMap.put( "priority", "priority");
        nameMap.put( "security", "security");
        nameMap.put("summary", "summary");
        nameMap.put( "status", "status");
        nameMap.put( "resolution", "resolution");
        nameMap.put( "labels", "labels");
        nameMap.put( "worklog", "WorklogId");
        nameMap.put( "timeoriginalestimate", "timeoriginalestimate");
        nameMap.put( "timeestimate", "timeestimate");
        nameMap.put( "timespent", "timespent");
        nameMap.put( "issuelinks", "Link");
        nameMap.put( "attachment", "Attachment");
    }
    
    public static String getHistoryId(String fieldId, CustomFieldManager customFieldManager) {
        String mappedName = (String)nameMap.get(fieldId);
        if (mappedName != null) return mappedName;
        // Only ids with the custom field prefix reach the manager, so "fixVersions" gives "Fix
        // Version" from the table, while an unknown plain id gives null.
        if (fieldId.startsWith("customfield_")) {
            CustomField customFieldObject = customFieldManager.getCustomFieldObject(fieldId);
            if (customFieldObject != null) {
                return customFieldObject.getUntranslatedName();
            }
        }
        return null;
    }
    
    /**
     * Unlike getHistoryId, any name not in the table is tried as a custom field name with no
     * prefix check; for example, "Fix Version" gives "fixVersions".
     */
    public static String getFieldId(String historyId, CustomFieldManager customFieldManager) {
        String mappedId = (String)nameMap.getKey(historyId);
        if (mappedId != null) return mappedId;
        CustomField customFieldObject = customFieldManager.getCustomFieldObjectByName(historyId);
        if (customFieldObject != null) return customFieldObject.getId();
        return null;
    }
}
