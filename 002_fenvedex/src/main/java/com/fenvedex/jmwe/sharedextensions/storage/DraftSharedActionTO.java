/*
 * Draft shared action, with SharedActionTO's accessors, stored in its own DRAFT_SHARED_ACTION
 * table.
 */
package com.fenvedex.jmwe.sharedextensions.storage;

import net.java.ao.schema.Table;

@Table(value = "DRAFT_SHARED_ACTION")
public interface DraftSharedActionTO extends SharedActionTO {
}
