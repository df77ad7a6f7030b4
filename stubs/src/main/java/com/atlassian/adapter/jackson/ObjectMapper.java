// Stand-in for Jira's Jackson adapter ObjectMapper (the plug-in's host), written for this project from its callers.
package com.atlassian.adapter.jackson;

import java.io.IOException;
import java.io.UncheckedIOException;

/** Jira hands plug-ins Jackson through this adapter, which throws no checked exceptions; here the served Jackson 1 mapper works behind it. */
public class ObjectMapper {
    private final org.codehaus.jackson.map.ObjectMapper mapper = new org.codehaus.jackson.map.ObjectMapper();

    public String writeValueAsString(Object value) {
        try {
            return mapper.writeValueAsString(value);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
