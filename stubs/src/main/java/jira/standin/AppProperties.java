// Stand-in for Jira's ApplicationProperties and BuildUtilsInfo (the plug-in's host): properties kept in memory.
package jira.standin;

import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.issue.fields.rest.json.beans.JiraBaseUrls;
import com.atlassian.jira.util.BuildUtilsInfo;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AppProperties implements ApplicationProperties, com.atlassian.sal.api.ApplicationProperties, BuildUtilsInfo,
        JiraBaseUrls {
    private final Map<String, String> properties = new ConcurrentHashMap<>();

    @Override
    public String getText(String name) {
        return properties.get(name);
    }

    @Override
    public String getString(String name) {
        return properties.get(name);
    }

    public void setText(String name, String value) {
        if (value == null) {
            properties.remove(name);
        } else {
            properties.put(name, value);
        }
    }

    /** SAL's base URL: Jira's jira.baseurl (the relative form is its path). */
    @Override
    public String getBaseUrl(com.atlassian.sal.api.UrlMode urlMode) {
        String base = properties.getOrDefault("jira.baseurl", "");
        // AUTO acts as ABSOLUTE here; Jira gives it relative within a request.
        return urlMode == com.atlassian.sal.api.UrlMode.RELATIVE ? java.net.URI.create(base).getPath() : base;
    }

    @Override
    public String baseUrl() {
        return properties.get("jira.baseurl");
    }
}
