// Stand-in for the Atlassian plug-in framework's ContainerAccessor (the plug-in's host), written for this project from its callers.
package com.atlassian.plugin.module;

import java.util.Collection;

public interface ContainerAccessor {
    <T> Collection<T> getBeansOfType(Class<T> interfaceClass);
}
