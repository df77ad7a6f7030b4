/*
 * Active Objects entity for one validator row: a plugin module key, its configuration text, and a
 * link to its owning shared validator.
 */
package com.fenvedex.jmwe.sharedextensions.storage;

import net.java.ao.Entity;
import net.java.ao.schema.StringLength;

public interface ValidatorTO extends Entity {

    String getPluginModuleKey();

    void setPluginModuleKey(String pluginModuleKey);

    /**
     * Unlimited length lets configuration text exceed the default string column size.
     */
    @StringLength(StringLength.UNLIMITED)
    String getConfiguration();

    void setConfiguration(String configuration);

    SharedValidatorTO getSharedValidator();

    void setSharedValidator(SharedValidatorTO sharedValidator);
}
