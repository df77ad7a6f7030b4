package com.fenvedex.jmwe.actions.models;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/** A post-function being edited in an action editor, before it is stored: its module key and descriptor XML. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DraftPostFunctionViewModel {
    private final String pluginModuleKey;
    private final String configuration;

    /**
     * Jackson builds instances through this constructor. A missing property arrives as null, and
     * unknown ones are ignored because of the class annotation.
     */
    @JsonCreator
    public DraftPostFunctionViewModel(@JsonProperty("pluginModuleKey") String pluginModuleKey,
                                      @JsonProperty("configuration") String configuration) {
        this.pluginModuleKey = pluginModuleKey;
        this.configuration = configuration;
    }

    public String getPluginModuleKey() {
        return pluginModuleKey;
    }

    public String getConfiguration() {
        return configuration;
    }
}
