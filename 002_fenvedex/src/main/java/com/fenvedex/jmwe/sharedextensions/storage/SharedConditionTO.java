/*
 * Active Objects entity for a named, described group of conditions, with draft flags and a flag
 * stored through getIsAnyCondition.
 */
package com.fenvedex.jmwe.sharedextensions.storage;

import net.java.ao.Entity;
import net.java.ao.OneToMany;
import net.java.ao.schema.StringLength;

public interface SharedConditionTO extends Entity {

    public String getName();

    public void setName(String name);

    @StringLength(StringLength.UNLIMITED)
    public String getDescription();

    public void setDescription(String description);

    public boolean getIsDraft();

    public void setIsDraft(boolean isDraft);

    /**
     * Boxed Integer, so a row may carry no draft id at all.
     */
    public Integer getDraftId();

    public void setDraftId(Integer draftId);

    /**
     * Read-only: filled from the ConditionTO rows whose shared condition points here, and there is
     * no setter.
     */
    @OneToMany
    public ConditionTO[] getConditions();

    public boolean getIsAnyCondition();

    public void setIsAnyCondition(boolean isAnyCondition);
}
