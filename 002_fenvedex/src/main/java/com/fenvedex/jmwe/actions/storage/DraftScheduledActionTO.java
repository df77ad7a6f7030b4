/*
 * Draft variant of the scheduled action, stored in DRAFT_SCHD_ACTION, adding no columns.
 */
package com.fenvedex.jmwe.actions.storage;

import net.java.ao.schema.Table;

@Table("DRAFT_SCHD_ACTION")
public interface DraftScheduledActionTO extends ScheduledActionTO {}
