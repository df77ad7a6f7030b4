// Stand-in for SAL's ThreadLocalDelegateExecutorFactory (the plug-in's host), written for this project from its callers:
// they are handed one and call none of its members.
package com.atlassian.sal.api.executor;

public interface ThreadLocalDelegateExecutorFactory {
}
