// Stand-in for the commons-lang StringUtils that Jira's gzipfilter shades (the plug-in's host): the served class itself.
package com.atlassian.gzipfilter.org.apache.commons.lang;

public class StringUtils extends org.apache.commons.lang.StringUtils {
}
