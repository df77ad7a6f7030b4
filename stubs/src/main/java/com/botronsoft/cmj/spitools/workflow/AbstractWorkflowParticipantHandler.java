// Stand-in for Configuration Manager for Jira's SPI tools AbstractWorkflowParticipantHandler (the plug-in's host), written for this project from its callers.
package com.botronsoft.cmj.spitools.workflow;

import com.botronsoft.cmj.spi.configuration.ExportContext;
import com.botronsoft.cmj.spi.configuration.ImportContext;
import com.botronsoft.cmj.spi.configuration.workflow.WorkflowParticipantHandler;
import com.botronsoft.cmj.spitools.dsl.ArgumentDescriptor;
import com.botronsoft.cmj.spitools.dsl.ParticipantDescriptor;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A participant handler whose subclass describes the arguments that name Jira objects (by class): on export their
 * values are collected as references, on import replaced by the target's; every other argument goes to the subclass.
 */
public abstract class AbstractWorkflowParticipantHandler implements WorkflowParticipantHandler {
    private Map<String, ParticipantDescriptor> participants;

    protected abstract void describeArguments();

    protected abstract String transformUnhandledArgumentForExport(String className, String argName, String argValue, ExportContext exportContext);

    protected abstract String transformUnhandledArgumentForImport(String className, String argName, String argValue, ImportContext importContext);

    protected ParticipantDescriptor condition(String className) {
        return participants.computeIfAbsent(className, name -> new ParticipantDescriptor());
    }

    protected ParticipantDescriptor validator(String className) {
        return condition(className);
    }

    protected ParticipantDescriptor postFunction(String className) {
        return condition(className);
    }

    private synchronized ArgumentDescriptor<?> described(String className, String argName) {
        if (participants == null) {
            participants = new HashMap<>();
            describeArguments();
        }
        ParticipantDescriptor participant = participants.get(className);
        return participant == null ? null : participant.getArgument(argName);
    }

    @Override
    public Map<String, String> transformArgumentsForExport(String className, Map<String, String> args, ExportContext exportContext) {
        Map<String, String> out = new LinkedHashMap<>();
        args.forEach((name, value) -> {
            ArgumentDescriptor<?> argument = described(className, name);
            if (argument == null) {
                out.put(name, transformUnhandledArgumentForExport(className, name, value, exportContext));
            } else {
                for (String one : value == null ? new String[0] : argument.values(value)) {
                    if (!argument.isLiteral(one)) {
                        exportContext.getReferenceCollector().collectArgument(argument.getType(), argument.getBy(), one);
                    }
                }
                out.put(name, value);
            }
        });
        return out;
    }

    @Override
    public Map<String, String> transformArgumentsForImport(String className, Map<String, String> args, ImportContext importContext) {
        Map<String, String> out = new LinkedHashMap<>();
        args.forEach((name, value) -> {
            ArgumentDescriptor<?> argument = described(className, name);
            if (argument == null) {
                out.put(name, transformUnhandledArgumentForImport(className, name, value, importContext));
            } else if (value == null) {
                out.put(name, null);
            } else {
                String[] values = argument.values(value);
                for (int i = 0; i < values.length; i++) {
                    String one = values[i];
                    if (!argument.isLiteral(one)) {
                        values[i] = importContext.getReferenceLookup().lookupArgument(argument.getType(), argument.getBy(), one).orElse(one);
                    }
                }
                out.put(name, argument.join(values));
            }
        });
        return out;
    }
}
