// Stand-in for Configuration Manager for Jira's SPI tools argument descriptors (the plug-in's host), written for this project from its callers.
package com.botronsoft.cmj.spitools.dsl;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/** One described argument of a workflow module: its type, how its values name objects ("id", "name", "key"), its separator. */
public abstract class ArgumentDescriptor<T extends ArgumentDescriptor<T>> {
    private final ParticipantDescriptor participant;
    ArgumentType type;
    String by = "id";
    String separator;
    final Set<String> literalValues = new HashSet<>();

    ArgumentDescriptor(ParticipantDescriptor participant) {
        this.participant = participant;
    }

    @SuppressWarnings("unchecked")
    public T ofType(ArgumentType argumentType) {
        type = argumentType;
        return (T) this;
    }

    @SuppressWarnings("unchecked")
    public T byId() {
        by = "id";
        return (T) this;
    }

    @SuppressWarnings("unchecked")
    public T byName() {
        by = "name";
        return (T) this;
    }

    @SuppressWarnings("unchecked")
    public T byKey() {
        by = "key";
        return (T) this;
    }

    /** Values kept as they are (they name no object). */
    @SuppressWarnings("unchecked")
    public T withLiteralValues(String... values) {
        literalValues.addAll(Arrays.asList(values));
        return (T) this;
    }

    public ParticipantDescriptor and() {
        return participant;
    }

    public ArgumentType getType() {
        return type;
    }

    public String getBy() {
        return by;
    }

    /** The values of a raw argument: split at the separator of a multi-value argument. */
    public String[] values(String raw) {
        return separator == null ? new String[]{raw} : raw.split(java.util.regex.Pattern.quote(separator), -1);
    }

    public String join(String[] values) {
        return separator == null ? values[0] : String.join(separator, values);
    }

    public boolean isLiteral(String value) {
        return value.isEmpty() || literalValues.contains(value);
    }
}
