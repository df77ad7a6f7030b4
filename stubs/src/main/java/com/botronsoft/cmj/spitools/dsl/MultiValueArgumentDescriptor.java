// Stand-in for Configuration Manager for Jira's SPI tools MultiValueArgumentDescriptor (the plug-in's host), written for this project from its callers.
package com.botronsoft.cmj.spitools.dsl;

public class MultiValueArgumentDescriptor extends ArgumentDescriptor<MultiValueArgumentDescriptor> {
    MultiValueArgumentDescriptor(ParticipantDescriptor participant) {
        super(participant);
        separator = ",";
    }

    public MultiValueArgumentDescriptor withSeparator(String valueSeparator) {
        separator = valueSeparator;
        return this;
    }
}
