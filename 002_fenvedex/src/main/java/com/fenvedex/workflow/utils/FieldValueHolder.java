/*
 * Wraps a field value as a list of objects so callers can read it either as one string or as
 * several values. A holder is single-valued when built from one object, and that object's String
 * form may still be split on a separator regex. It is multi-valued when built from a collection or
 * by append; each element then stays separate and is turned into text by toCFString. An empty
 * CharSequence is stored as no value at all. The original value and custom field type are kept so
 * sourceMatches can compare them with a given field type.
 */
package com.fenvedex.workflow.utils;

import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.issue.comments.Comment;
import com.atlassian.jira.issue.customfields.CustomFieldType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class FieldValueHolder {

	//If values type is String, then the value is comma separated
	private final List<Object> values;
	//means that any multiplicity was cut.
	private final boolean singleValue;
	private final Object originalValue;
	private final CustomFieldType customFieldType;
	private final boolean dontSplitOnCommas;

	/**
	 * Gives a holder with no values: isNull and isEmpty are true and size is 0.
	 */
	FieldValueHolder() {
		values = null;
		singleValue = true;
		originalValue = null;
		customFieldType = null;
		dontSplitOnCommas=false;
	}
	
	/**
	 * Turns one element into text. Null and the empty String give null, and a Number drops a
	 * trailing ".0" (5.0 gives "5", 2.5 stays "2.5"). An Attachment gives its filename, a Comment
	 * its body, and any other object its toString.
	 */
	public static String toCFString(Object object) {
        if (object == null) {
            return null;
        } 
        if (object instanceof String) {
        	if (StringUtils.isEmpty((String)object))
        		return null;
        	else
        		return (String)object;
        }
        if (object instanceof Number) {
            String stringRep = object.toString();
            if (stringRep.endsWith(".0")) 
                return stringRep.substring(0, stringRep.length() - 2);
            else
                return stringRep; 
        }
        if (object instanceof Date) {
            return object.toString();
        }

        if (object instanceof Attachment) {
            return ((Attachment) object).getFilename();
        }
        if (object instanceof Comment) {
            return ((Comment) object).getBody();
        }
        
        return object.toString();
    }

	/**
	 * An empty CharSequence is stored as null values, so "" gives isNull() true and size() 0.
	 */
	FieldValueHolder(final Object value, final Object originalValue, final CustomFieldType customFieldType, boolean dontSplitOnCommas) {
		if (value instanceof CharSequence && StringUtils.isEmpty((CharSequence) value))
			values = null;
		else
			values = Collections.singletonList(value);
		
		this.singleValue = true;
		this.originalValue = originalValue;
		this.customFieldType = customFieldType;
		this.dontSplitOnCommas = dontSplitOnCommas;
	}

	public FieldValueHolder(final Object value) {
		if (value instanceof CharSequence && StringUtils.isEmpty((CharSequence) value))
			values = null;
		else
			values = Collections.singletonList(value);
		
		singleValue = true;
		originalValue = null;
		customFieldType = null;
		dontSplitOnCommas=false;
	}

	FieldValueHolder(Collection<Object> valueCollection, Object originalValue, CustomFieldType customFieldType) {
		// The collection is copied into a new list, so later changes to the caller's collection do
		// not reach the holder.
		this.values = new ArrayList<Object>(valueCollection);
		this.singleValue = false;
		this.originalValue = originalValue;
		this.customFieldType = customFieldType;
		this.dontSplitOnCommas=true;
	}

	public boolean isNull() {
		return values == null;
	}

	/**
	 * A holder also counts as empty when its first element is null, or when its only element is
	 * the empty String.
	 */
	public boolean isEmpty() {
		return values == null || values.isEmpty()
				|| values.get(0) == null
				|| (values.size() == 1 && values.get(0) instanceof String && StringUtils.isEmpty((String)values.get(0)));
	}

	public boolean isSingleValue() {
		return singleValue;
	}
	
	public List<String> getMultiStringValues(String separatorRegExp) {
		if (isEmpty())
			return Collections.emptyList();
		
		// A single String is split on the regex, so "a, b" with "," gives ["a", " b"]. Every other
		// case converts each element with toCFString without splitting.
		if (isSingleValue() && this.values.get(0) instanceof String) {
			return Arrays.asList(((String) this.values.get(0)).split(separatorRegExp));
		} else {
			List<String> res = new ArrayList<>(this.values.size());
			for (Object o: this.values)
				res.add(toCFString(o));
			return res;
		}
	}

	/**
	 * Splits a single String value on separatorRegExp; otherwise returns the values as they are.
	 * A comma separator is not applied to values marked not to be split on commas unless
	 * forceSplitOnCommas is set.
	 */
	public List<Object> getMultiValues(String separatorRegExp, boolean forceSplitOnCommas) {
		if (isEmpty())
			return Collections.emptyList();
		
		// Whenever no split happens, the holder's own list is returned rather than a copy.
		if (separatorRegExp == null) {
			return this.values;
		} else if (!isSingleValue() || !(this.values.get(0) instanceof String)) {
			return this.values;
		} else if(this.dontSplitOnCommas && !forceSplitOnCommas && ",".equals(separatorRegExp)) {
			return this.values;
		}
		return Arrays.asList(((String) this.values.get(0)).split(separatorRegExp));
	}
	
	public String getSingleStringValue(String separator) {
		if (isEmpty())
			return null;
		
		if (isSingleValue()) {
			return toCFString(this.values.get(0));
		} else {
			List<String> strings = new ArrayList<>(this.values.size());
			for (Object value: this.values) {
				strings.add(toCFString(value));
			}
			// An element that toCFString maps to null is written as empty text by
			// StringUtils.join, so ["a", "", 3.0] with "," gives "a,,3".
			return StringUtils.join(strings, separator);
		}
	}

	/**
	 * The index must be below size(); a holder with no values gives null for any index.
	 */
	public Object getValue(int index) {
		if (this.values == null)
			return null;
		
		return this.values.get(index);
	}

	public int size() {
		return values == null ? 0 : values.size();
	}

	@Override
	public String toString() {
		if (values == null)
			return "null";
		if (singleValue)
			return values.get(0).toString();
		Iterator<Object> iterator = values.iterator();
		StringBuilder sb = new StringBuilder();
		sb.append("[");
		while (iterator.hasNext()) {
			Object value = iterator.next();
			sb.append(value.toString());
			if (iterator.hasNext()) {
				sb.append(",");
			}
		}
		sb.append("]");
		return sb.toString();
	}

	public Object getFirstValueOrNull() {
		return isEmpty() ? null : values.get(0);
	}

	/**
	 * Returns this holder when the other one is empty, and the other holder itself when this one
	 * has no values. Otherwise it builds a new multi-valued holder that keeps this holder's
	 * original value and field type.
	 */
	public FieldValueHolder append(FieldValueHolder otherValueHolder) {
		if (otherValueHolder.isEmpty()) {
			return this;
		} else if (this.values == null) {
			return otherValueHolder;
		} else {
			ArrayList<Object> resList = new ArrayList<Object>(this.values);
			resList.addAll(otherValueHolder.values);
			return new FieldValueHolder(resList, originalValue, customFieldType);
		}
	}

	/**
	 * Checks if this FieldValueHolder has been created from a value of a field
	 * of customFieldType *and* can still by in any multiplicity reproduce the
	 * original value.
	 * 
	 * @param customFieldType
	 * @return <code>true</code> if originalValue is neither null, a String nor
	 *         a collection of Strings and customFieldType has the key of the
	 *         original value's type.
	 */
	public boolean sourceMatches(CustomFieldType customFieldType) {

		if (this.originalValue == null)
			return false;
		if (this.originalValue instanceof String || isStringArray(this.originalValue))
			return false;
		if (this.customFieldType == null || customFieldType == null)
			return false;

		return this.customFieldType.getKey().equals(customFieldType.getKey());
	}

	/**
	 * An empty collection also counts as a string collection, since allMatch holds over no
	 * elements, so sourceMatches gives false for it.
	 */
	private boolean isStringArray(Object originalValue) {
		if (originalValue == null)
			return false;
		if (!(originalValue instanceof Collection))
			return false;
		else
			return ((Collection<?>) originalValue).parallelStream().allMatch(i -> i instanceof String);
	}

	public Object getOriginalValue() {
		return originalValue;
	}

}
