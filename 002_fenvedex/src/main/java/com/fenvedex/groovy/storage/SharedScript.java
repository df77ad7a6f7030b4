/*
 * Defines the Active Objects entity for one shared script: a required name and MD5 hash, the
 * script body, a description and a modified date.
 */
package com.fenvedex.groovy.storage;

import java.util.Date;

import net.java.ao.Entity;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.StringLength;

public interface SharedScript extends Entity {
    @NotNull
    public String getName();

    public void setName(String name);

    public String getScript();

    /**
     * On the setter, this annotation gives the SCRIPT column unlimited length, so long script
     * bodies are not cut to the default string size.
     */
    @StringLength(StringLength.UNLIMITED)
    public void setScript(String scriptBody);

    @NotNull
    public String getMD5();

    public void setMD5(String md5);

    public String getDescription();

    public void setDescription(String description);

    public Date getModified();

    public void setModified(Date modified);
}
