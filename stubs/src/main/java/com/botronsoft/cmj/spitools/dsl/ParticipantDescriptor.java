// Stand-in for Configuration Manager for Jira's SPI tools workflow participant description (the plug-in's host), written for this project from its callers.
package com.botronsoft.cmj.spitools.dsl;

import java.util.LinkedHashMap;
import java.util.Map;

/** The described arguments of one workflow condition, validator or post-function class, by name. */
public class ParticipantDescriptor {
    private final Map<String, ArgumentDescriptor<?>> arguments = new LinkedHashMap<>();

    public SingleValueArgumentDescriptor hasSingleValueArgument(String name) {
        SingleValueArgumentDescriptor argument = new SingleValueArgumentDescriptor(this);
        arguments.put(name, argument);
        return argument;
    }

    public MultiValueArgumentDescriptor hasMultiValueArgument(String name) {
        MultiValueArgumentDescriptor argument = new MultiValueArgumentDescriptor(this);
        arguments.put(name, argument);
        return argument;
    }

    public ArgumentDescriptor<?> getArgument(String name) {
        return arguments.get(name);
    }
}
