// Stand-in for Jira's JSONArray (the plug-in's host), written for this project from its callers.
package com.atlassian.jira.util.json;

import java.util.ArrayList;
import java.util.List;

public class JSONArray {
    final List<Object> values = new ArrayList<>();

    public JSONArray put(Object value) {
        values.add(value instanceof JSONObject ? ((JSONObject) value).members : value);
        return this;
    }

    @Override
    public String toString() {
        try {
            return JSONObject.MAPPER.writeValueAsString(values);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
