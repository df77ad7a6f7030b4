package com.fenvedex.groovy.models;

import com.fenvedex.groovy.storage.SharedScript;

import java.io.Serializable;
import java.util.Date;

/**
 * A shared script as the pages and the scripting engine see it, detached from its ActiveObjects entity.
 */
public class SharedScriptModel implements Serializable {
    /**
     * All fields are final and set once; the modified Date is the same object that was passed in,
     * not a copy.
     */
    private final String name;
    private final String script;
    private final String description;
    private final Date modified;

    public SharedScriptModel(String name, String script, String description, Date modified) {
        this.name = name;
        this.script = script;
        this.description = description;
        this.modified = modified;
    }

    /**
     * Copies the entity's values at this moment; a null script stays null here.
     */
    public static SharedScriptModel from(SharedScript sharedScript) {
        return new SharedScriptModel(sharedScript.getName(), sharedScript.getScript(), sharedScript.getDescription(),
                sharedScript.getModified());
    }

    public String getName() {
        return name;
    }

    public String getScript() {
        return script;
    }

    public String getDescription() {
        return description;
    }

    public Date getModified() {
        return modified;
    }
}
