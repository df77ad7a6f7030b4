// Stand-in for Configuration Manager for Jira's SPI tools SingleValueArgumentDescriptor (the plug-in's host), written for this project from its callers.
package com.botronsoft.cmj.spitools.dsl;

public class SingleValueArgumentDescriptor extends ArgumentDescriptor<SingleValueArgumentDescriptor> {
    SingleValueArgumentDescriptor(ParticipantDescriptor participant) {
        super(participant);
    }
}
