// Stand-in for SAL's UrlMode (the plug-in's host), written for this project from its callers.
package com.atlassian.sal.api;

/**
 * The real enum has more modes, such as CANONICAL and AUTO.
 */
public enum UrlMode {
    ABSOLUTE, RELATIVE
}
