// Stand-in for Jira's JSONObject (the plug-in's host), written for this project from its callers.
package com.atlassian.jira.util.json;

import java.util.LinkedHashMap;
import java.util.Map;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.map.ObjectMapper;

/** A JSON object: its members by name, read from and written as JSON text (names may go unquoted, as Jira allows). */
public class JSONObject {
    static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES, true)
            .configure(JsonParser.Feature.ALLOW_SINGLE_QUOTES, true);

    final Map<String, Object> members;

    public JSONObject() {
        members = new LinkedHashMap<>();
    }

    @SuppressWarnings("unchecked")
    public JSONObject(String json) throws JSONException {
        try {
            members = MAPPER.readValue(json, LinkedHashMap.class);
        } catch (Exception e) {
            throw new JSONException(e);
        }
    }

    public Object get(String key) throws JSONException {
        if (!members.containsKey(key)) {
            throw new JSONException("JSONObject[" + key + "] not found.");
        }
        return members.get(key);
    }

    public boolean has(String key) {
        return members.containsKey(key);
    }

    public JSONObject put(String key, Object value) throws JSONException {
        // A null value is kept as a member here, unlike Jira, which removes the key.
        members.put(key, value instanceof JSONObject ? ((JSONObject) value).members
                : value instanceof JSONArray ? ((JSONArray) value).values : value);
        return this;
    }

    public JSONObject put(String key, boolean value) throws JSONException {
        return put(key, (Object) value);
    }

    @Override
    public String toString() {
        try {
            return MAPPER.writeValueAsString(members);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
