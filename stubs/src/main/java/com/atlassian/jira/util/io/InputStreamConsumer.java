// Stand-in for Jira's InputStreamConsumer (the plug-in's host), written for this project from its callers.
package com.atlassian.jira.util.io;

import java.io.IOException;
import java.io.InputStream;

public interface InputStreamConsumer<T> {
    T withInputStream(InputStream is) throws IOException;
}
