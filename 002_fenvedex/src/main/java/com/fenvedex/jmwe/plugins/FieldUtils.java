/*
 * Describes each copy-source field as JSON for field-copy editors. Every entry holds the field's
 * name and id, whether the field is also writable (it appears in the copy-target list), and which
 * copy options suit it. Option flags come from a fixed set of system field ids and, for custom
 * fields, from the custom field type or its transport type. The finished array is then written
 * once more by Jackson as a JSON string value, so for example [{"name":"A"}] is returned as
 * "[{\"name\":\"A\"}]".
 */
package com.fenvedex.jmwe.plugins;

import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.customfields.impl.AbstractCustomFieldType;
import com.atlassian.jira.issue.customfields.impl.MultiGroupCFType;
import com.atlassian.jira.issue.customfields.impl.MultiSelectCFType;
import com.atlassian.jira.issue.customfields.impl.SelectCFType;
import com.atlassian.jira.issue.customfields.impl.VersionCFType;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.util.json.JSONArray;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;
import com.googlecode.jsu.util.FieldCollectionsUtils;
import com.googlecode.jsu.util.WorkflowUtils;
import com.fenvedex.workflow.utils.GenericsUtils;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Collection;
import java.util.List;

import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FieldUtils {

	
    private final Logger log = LoggerFactory.getLogger(getClass());
    private final WorkflowUtils workflowUtils;
    private final FieldCollectionsUtils fieldCollectionsUtils;
    private final FieldManager fieldManager;
    
    public FieldUtils(WorkflowUtils workflowUtils,
			FieldCollectionsUtils fieldCollectionsUtils,
			FieldManager fieldManager) {
		this.workflowUtils = workflowUtils;
		this.fieldCollectionsUtils = fieldCollectionsUtils;
		this.fieldManager = fieldManager;
	}


	public String getFieldsJSON() {

		List<Field> fields = fieldCollectionsUtils.getCopyFromFields();
		List<Field> copyToFields = fieldCollectionsUtils.getCopyToFields();
		
		JSONArray fieldsJson = new JSONArray();
		// Each flag starts false and is only ever switched on, so a field matching several tests
		// below ends up with the union of their options.
		for (Field field : fields) {
			try {
				JSONObject fieldObj = new JSONObject();
				Class<?> transportType = null;
				boolean isCreateMissingValues = false;
				boolean isAppendValues = false;
				boolean isRemoveValues = false;
				boolean writable = false;
				
				String fieldId = field.getId();
				
				// Writable only if the same field is also in the copy-target list, compared with
				// contains and therefore equals.
				if (copyToFields.contains(field)) {
					writable = true;
				}
				
				// Version, component and label fields get all three options; link, vote and
				// watcher fields can be appended to and removed from but do not get
				// isCreateMissingValues.
				if (fieldId.equals("versions")
						|| fieldId.equals("fixVersions") 
						|| fieldId.equals("components")
						|| fieldId.equals("labels")
						) {
					isAppendValues = true;
					isCreateMissingValues = true;
					isRemoveValues = true;
				}
				
				if (fieldId.equals("issuelinks")
						|| fieldId.equals("votes")
						|| fieldId.equals("watches")
						) {
					isAppendValues = true;
					isRemoveValues = true;
				}
				
				// The cast to CustomField happens only after fieldManager confirms the field is
				// custom.
				if (fieldManager.isCustomField(field)) {
					CustomFieldType customFieldType = ((CustomField)field).getCustomFieldType();

					if (
							customFieldType instanceof VersionCFType
							|| customFieldType instanceof SelectCFType
							|| customFieldType instanceof MultiSelectCFType
							) {
						isCreateMissingValues = true;
					}
					
					// Multi-value group and version fields get append and remove directly; every
					// other custom type is judged by its transport type below.
					if ((customFieldType instanceof MultiGroupCFType
							&& ((MultiGroupCFType) customFieldType).isMultiple()) 
							||
							(customFieldType instanceof VersionCFType
									&& ((VersionCFType) customFieldType).isMultiple()
							)
					) {
						isAppendValues = true;
						isRemoveValues = true;
					} else {
						// Multi-valued if the custom field's transport type is a collection
						transportType = GenericsUtils.findSubClassParameterType(customFieldType, AbstractCustomFieldType.class, 0);
						if (transportType != null && Collection.class.isAssignableFrom(transportType)) {
							isAppendValues = true;
							isRemoveValues = true;
						}
					}
				}
				
				fieldObj.put("name", field.getName());
				fieldObj.put("id", field.getId());
				// These three options are offered for every field, whatever its type.
				fieldObj.put("isCopyOnlyIfNotSet", true);
				fieldObj.put("isCreateMissingValues", isCreateMissingValues);
				fieldObj.put("isIgnoreEmptyValue", true);
				fieldObj.put("isUseOldValue", true);
				fieldObj.put("isAppendValues", isAppendValues);
				fieldObj.put("isRemoveValues", isRemoveValues);
				fieldObj.put("writable", writable);
				
				fieldsJson.put(fieldObj);

			} catch (JSONException e) {
				log.error("Unable to construct field information in the JSON format");
				throw new IllegalArgumentException(
						"Unable to construct field information in the JSON format", e);
			} catch (Throwable e) {
				if (log.isDebugEnabled()) {
					log.debug("Could not get parameter type of custom field " + field.getName() + " (" + field.getId() + ")", e);
				}
			}
		
		}

		ObjectMapper mapper = new ObjectMapper();
		StringWriter writer = new StringWriter();

		// Writing into a StringWriter; any IOException is rethrown as IllegalArgumentException.
		try {
			mapper.writeValue(writer, fieldsJson.toString());
		} catch (IOException e) {
			log.error("Unable to construct field information in the encoded JSON format", e);
			throw new IllegalArgumentException(
					"Unable to construct field information in the encoded JSON format", e);
		}

		return writer.toString();
	}
}
