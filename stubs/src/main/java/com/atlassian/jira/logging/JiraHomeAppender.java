// Stand-in for Jira's JiraHomeAppender (the plug-in's host), written for this project from its callers: the log4j
// file appender that writes Jira's log (atlassian-jira.log) under the log folder of Jira's home.
package com.atlassian.jira.logging;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.FileAppender;
import org.apache.log4j.PatternLayout;

public class JiraHomeAppender extends FileAppender {
    /** Jira's log line: the time (its first 23 characters, yyyy-MM-dd HH:mm:ss,SSS), thread, level, logger, message. */
    public static final String PATTERN = "%d{ISO8601} %t %p [%c] %m%n";

    public JiraHomeAppender(File jiraHome) throws IOException {
        super(new PatternLayout(PATTERN), new File(new File(jiraHome, "log"), "atlassian-jira.log").getPath(), true);
        setName("filelog");
        setImmediateFlush(true);
    }
}
