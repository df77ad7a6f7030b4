// Stand-in for the Atlassian plug-in framework's PluginParseException (the plug-in's host), written for this project from its callers.
package com.atlassian.plugin;

public class PluginParseException extends RuntimeException {
}
