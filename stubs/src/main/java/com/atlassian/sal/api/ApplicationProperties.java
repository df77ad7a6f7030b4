// Stand-in for SAL's ApplicationProperties (the plug-in's host), written for this project from its callers.
package com.atlassian.sal.api;

public interface ApplicationProperties {
    String getBaseUrl(UrlMode urlMode);
}
