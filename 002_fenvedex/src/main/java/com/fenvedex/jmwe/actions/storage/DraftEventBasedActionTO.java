/*
 * Draft variant of the event-based action, stored in the DRAFT_EVENT_ACTION table.
 */
package com.fenvedex.jmwe.actions.storage;

import net.java.ao.schema.Table;

@Table("DRAFT_EVENT_ACTION")
public interface DraftEventBasedActionTO extends EventBasedActionTO {
    
}
