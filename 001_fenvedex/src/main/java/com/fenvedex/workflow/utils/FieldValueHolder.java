/*
 * Wraps a field value as absent, one object, or a list of objects, and turns it into strings or
 * lists on demand. The constructors set the state: no argument or an empty string gives an absent
 * value, one object gives a single value, and a collection gives a mutable multi-valued copy.
 * Getters can split a single string by a separator pattern, and they render non-string objects
 * through toCFString. Only multi-valued holders can grow, through append.
 */
package com.fenvedex.workflow.utils;

import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.issue.comments.Comment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class FieldValueHolder {

    /**
     * Null means no value; a single value is held in a one-element immutable list and a collection
     * in an ArrayList.
     */
    private final List<Object> values;
    private final boolean singleValue;
    
    public FieldValueHolder() {
        values = null;
        singleValue = true;
    }
    
    public FieldValueHolder(Object value) {
        // An empty string, like the no-arg constructor, leaves values null so isNull is true. A
        // null value is kept as a one-element list, so isNull is false but isEmpty is true.
        if (value instanceof CharSequence && StringUtils.isEmpty((CharSequence)value)) {
            values = null;
        } else {
            values = Collections.singletonList(value);
        }
        singleValue = true;
    }
    
    public FieldValueHolder(Collection<Object> objects) {
        // Copied so that append can add to this list without touching the caller's collection.
        values = new ArrayList<>(objects);
        singleValue = false;
    }

    // convert object to user-readable string - the way same object will be displayed for single-value fields
    public static String toCFString(Object value) {
        // Empty strings become null, attachments render as their file name, comments as their
        // body, and anything else, numbers and dates included, through toString.
        if (value == null) {
            return null;
        } else if (value instanceof String) {
            if (StringUtils.isEmpty((String)value)) {
                return null;
            } else {
                return (String)value;
            }
        } else if (value instanceof Number) {
            return value.toString();
        } else if (value instanceof Date) {
            return value.toString();
        } else if (value instanceof Attachment) {
            return ((Attachment)value).getFilename();
        } else if (value instanceof Comment) {
            return ((Comment)value).getBody();
        } else {
            return value.toString();
        }
    }
    
    public boolean isNull() {
        return (values == null);
    }
    
    public boolean isEmpty() {
        
        // Broader than isNull: also true for an empty list, a null first element, or a list
        // holding just one empty string.
        return (values == null || values.isEmpty() || values.get(0) == null ||
                (values.size() == 1 && (values.get(0) instanceof String) && StringUtils.isEmpty((CharSequence)values.get(0)))
                );
    }
    
    public boolean isSingleValue() {
        return singleValue;
    }
    
    public List<String> getMultiStringValues(String separatorRegExp) {
        if (isEmpty()) {
            return Collections.EMPTY_LIST;
            
        } else if (isSingleValue() && values.get(0) instanceof String) {
            return Arrays.asList(((String)values.get(0)).split(separatorRegExp));
            
        } else {
            List<String> res = new ArrayList<>(values.size());
            for (Object o : values) {
                res.add(toCFString(o));
            }
            return res;
        }
    }
    
    public List<Object> getMultiValues(String separatorRegExp) {
        if (isEmpty()) {
            return Collections.EMPTY_LIST;
            
        } else if (isSingleValue() && values.get(0) instanceof String && separatorRegExp != null) {
            // With a null separator, a single string comes back whole in the holder's list.
            // Otherwise the holder's own list is returned, not a copy.
            return Arrays.asList(((String)values.get(0)).split(separatorRegExp));
            
        } else {
            return values;
        }
    }
    
    // get held single value or multiple values as a user readable string
    // can be used to compare with field value (when searching by singular value)
    public String getSingleStringValue(String separator) {
        if (isEmpty()) {
            return null;
            
        } else if (isSingleValue()) {
            return toCFString(values.get(0));
            
        } else {
            // Each value is rendered, then joined, so values "a" and 3 with separator ", " give
            // "a, 3".
            List<String> strings = new ArrayList<>(values.size());
            for (Object value : values) {
                strings.add(toCFString(value));
            }
            return StringUtils.join(strings, separator);
        }
    }
    
    public Object getValue(int index) {
        // An absent value gives null for any index; otherwise an index outside 0 to size minus 1
        // throws from the list.
        if (values == null) {
            return null;
        } else {
            return values.get(index);
        }
    }
    
    public int size() {
        return (values == null) ? 0 : values.size();
    }
    
    @Override
    public String toString() {
        if (values == null) {
            return "null";
        } else if (singleValue) {
            return values.get(0).toString();
        } else {
            Iterator<Object> iterator = values.iterator();
            StringBuilder sb = new StringBuilder();
            sb.append("[");
            while (iterator.hasNext()) {
                sb.append(iterator.next().toString());
                if (iterator.hasNext()) {
                    sb.append(",");
                }
            }
            sb.append("]");
            return sb.toString();
        }
    }
    
    public Object getFirstValueOrNull() {
        if (isEmpty()) {
            return null;
        } else {
            return values.get(0);
        }
    }
    
    public void append(FieldValueHolder valueHolder) {
        if (isSingleValue()) {
            throw new UnsupportedOperationException("Can't append data to single-valued field");
        } else {
            // The other holder's values are added in order, and a holder with no values adds
            // nothing.
            if (valueHolder.values != null) {
                values.addAll(valueHolder.values);
            }
        }
    }
}
