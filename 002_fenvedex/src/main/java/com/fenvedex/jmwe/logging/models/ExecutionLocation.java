/*
 * Models where a workflow extension run was when a log entry was written. A Main entry records the
 * issue, user, class, arguments and node of the run, and Iteration, Conditional and GroovyScript
 * entries describe inner steps above it. Each subclass gives a readable description through
 * getType and a LocationType tag through getLocationType. Jackson writes that tag as a
 * "locationType" property. LocationDeserializer reads the tag back to choose which subclass to
 * build, so every serialized entry must carry it.
 */
package com.fenvedex.jmwe.logging.models;

import com.atlassian.jira.component.ComponentAccessor;
import com.fenvedex.jmwe.plugins.WorkflowContext;

import java.io.IOException;
import java.io.Serializable;
import java.util.Map;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.DeserializationContext;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.annotate.JsonFilter;
import org.codehaus.jackson.map.deser.std.StdDeserializer;

public abstract class ExecutionLocation implements Serializable {
    /**
     * LocationDeserializer resolves these tags with valueOf, so renaming a constant stops stored
     * JSON that uses the old name from being read.
     */
    public enum LocationType {MAIN, ITERATION, CONDITIONAL, GROOVY}

    private static final long serialVersionUID = 1L;

    public abstract String getType();
    public abstract LocationType getLocationType();

    /**
     * Any ObjectMapper that writes a Main must supply a filter registered under this id, or
     * Jackson refuses to serialize it.
     */
    @JsonFilter("location-download-filter")
    public static class Main extends ExecutionLocation {
        private String issueKey;
        private String userKey;
        private String className;
        private Map<String, String> args;
        private String workflowExtensionName;
        private String extensionType;
        private String transitionLocation;
        private String nodeId;

        /**
         * Each value is read from the context once, here. The args field holds the map that
         * getArgs returned, not a copy made here.
         */
        public Main(WorkflowContext workflowContext) {
            this.issueKey = workflowContext.getIssueKey();
            this.userKey = workflowContext.getUserKey();
            this.args = workflowContext.getArgs();
            this.className = workflowContext.getFullClassName();
            this.workflowExtensionName = workflowContext.getWorkflowExtensionName();
            this.extensionType = workflowContext.getExtensionType();
            this.transitionLocation = workflowContext.getLocation();
            this.nodeId = workflowContext.getNodeId();
        }

        /**
         * Needed so Jackson can create an empty instance when LocationDeserializer binds a MAIN
         * node.
         */
        protected Main() {
        }

        public String getIssueKey() {
            return issueKey;
        }

        public String getUserKey() {
            return userKey;
        }

        public String getClassName() {
            return className;
        }

        public Map<String, String> getArgs() {
            return args;
        }

        public String getWorkflowExtensionName() {
            return workflowExtensionName;
        }

        public String getExtensionType() {
            return extensionType;
        }

        /**
         * For Main the description is the transition location itself rather than a fixed phrase,
         * so getType and getTransitionLocation return the same value.
         */
        public String getType() {
            return transitionLocation;
        }

        public String getTransitionLocation() {
            return transitionLocation;
        }

        public String getNodeId() {
            return nodeId;
        }

        public LocationType getLocationType() {
            return LocationType.MAIN;
        }

        /**
         * Resolved through Jira's user key service on every call rather than stored. Jackson also
         * serializes it as "username", and it cannot be read back into this class.
         */
        public String getUsername() {
            return ComponentAccessor.getUserKeyService().getUsernameForKey(userKey);
        }
    }

    public static class Iteration extends ExecutionLocation {
        private String currentElement;

        public Iteration(String currentElement) {
            this.currentElement = currentElement;
        }

        /**
         * Exists for Jackson to instantiate during deserialization.
         */
        protected Iteration() {
        }

        public String getCurrentElement() {
            return currentElement;
        }

        /**
         * For example, currentElement "ABC-1" gives "Iterating on: ABC-1", and a null element
         * gives "Iterating on: null".
         */
        public String getType() {
            return "Iterating on: " + currentElement;
        }

        public LocationType getLocationType() {
            return LocationType.ITERATION;
        }
    }

    /**
     * Carries no data, so only its tag and fixed description identify it.
     */
    public static class Conditional extends ExecutionLocation {
        public String getType() {
            return "Evaluating conditional execution";
        }

        public LocationType getLocationType() {
            return LocationType.CONDITIONAL;
        }
    }

    public static class GroovyScript extends ExecutionLocation {
        private String description;

        public GroovyScript() {
            super();
        }

        public GroovyScript(String description) {
            this.description = description;
        }

        public String getType() {
            // For example, description "sum" gives "Running custom script: sum", and a null
            // description leaves only "Running custom script".
            return "Running custom script" + (description != null ? (": " + description) : "");
        }

        public LocationType getLocationType() {
            return LocationType.GROOVY;
        }
    }

    public static class LocationDeserializer extends StdDeserializer<ExecutionLocation> {
        public LocationDeserializer() {
            // Passes a null value class up to StdDeserializer.
            this(null);
        }

        public LocationDeserializer(Class<?> vc) {
            super(vc);
        }

        // Picks the concrete subclass from the serialized "locationType" property
        @Override
        public ExecutionLocation deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException {
            // The whole object is read into a tree first, so its tag can be inspected before the
            // same tree is bound to a concrete class.
            JsonNode node = jp.getCodec().readTree(jp);
            // If "locationType" is absent, node.get returns null and asText throws a
            // NullPointerException. An unknown name makes valueOf throw IllegalArgumentException
            // rather than IOException.
            ExecutionLocation.LocationType locationType = LocationType.valueOf(node.get("locationType").asText());
            switch (locationType) {
                case MAIN:
                    // This fresh mapper has no custom module. It ignores JSON properties that have
                    // no matching setter, such as "type", "locationType" and Main's "username".
                    ObjectMapper mainMapper = new ObjectMapper();
                    mainMapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);

                    return mainMapper.readValue(node, Main.class);
                case ITERATION:
                    ObjectMapper iterationMapper = new ObjectMapper();
                    iterationMapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);

                    return iterationMapper.readValue(node, Iteration.class);
                case CONDITIONAL:
                    ObjectMapper conditionalMapper = new ObjectMapper();
                    conditionalMapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);

                    return conditionalMapper.readValue(node, Conditional.class);
                case GROOVY:
                    ObjectMapper groovyMapper = new ObjectMapper();
                    groovyMapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);

                    return groovyMapper.readValue(node, GroovyScript.class);
                // The four cases cover every current LocationType, so this is only reached if a
                // constant is added without a matching case.
                default:
                    throw new IOException("Could not deserialize execution location");
            }

        }
    }
}
