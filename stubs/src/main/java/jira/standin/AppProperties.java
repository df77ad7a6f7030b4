// Stand-in for Jira's ApplicationProperties (the plug-in's host): properties kept in memory.
package jira.standin;

import com.atlassian.jira.config.properties.ApplicationProperties;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AppProperties implements ApplicationProperties {
    private final Map<String, String> properties = new ConcurrentHashMap<>();

    @Override
    public String getText(String name) {
        return properties.get(name);
    }

    @Override
    public String getString(String name) {
        return properties.get(name);
    }

    @Override
    public void setText(String name, String value) {
        if (value == null) {
            properties.remove(name);
        } else {
            properties.put(name, value);
        }
    }
}
