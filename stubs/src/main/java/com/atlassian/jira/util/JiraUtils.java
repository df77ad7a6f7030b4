// Stand-in for Jira's JiraUtils (the plug-in's host), written for this project from its callers: creates a class with
// its constructor arguments from the container, as Jira's workflow engine creates "class" workflow modules.
package com.atlassian.jira.util;

import com.atlassian.jira.component.ComponentAccessor;

import jira.standin.PluginContainer;

public class JiraUtils {
    public static <T> T loadComponent(Class<T> componentClass) {
        return ComponentAccessor.getComponent(PluginContainer.class).create(componentClass);
    }

    public static <T> T loadComponent(String className, Class<?> callingClass) throws ClassNotFoundException {
        return (T) loadComponent(Class.forName(className, true, callingClass.getClassLoader()));
    }
}
