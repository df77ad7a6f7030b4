/*
 * Active Objects entity for one condition row: a plugin module key, its configuration text, and a
 * link to the shared condition that owns it.
 */
package com.fenvedex.jmwe.sharedextensions.storage;

import net.java.ao.Entity;
import net.java.ao.schema.StringLength;

public interface ConditionTO extends Entity {

    String getPluginModuleKey();

    void setPluginModuleKey(String pluginModuleKey);

    /**
     * Unlimited length lets configuration text exceed the default string column size.
     */
    @StringLength(StringLength.UNLIMITED)
    String getConfiguration();

    void setConfiguration(String configuration);

    SharedConditionTO getSharedCondition();

    void setSharedCondition(SharedConditionTO sharedCondition);
}
