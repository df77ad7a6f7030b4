// Stand-in for the Atlassian application API's ApplicationManager (the plug-in's host), written for this project from its callers.
package com.atlassian.application.api;

import io.atlassian.fugue.Option;

public interface ApplicationManager {
    Option<Application> getApplication(ApplicationKey key);
}
