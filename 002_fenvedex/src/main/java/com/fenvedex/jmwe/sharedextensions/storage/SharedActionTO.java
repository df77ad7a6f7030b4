/*
 * Entity exposing every ActionTO accessor, mapped to the SHARED_ACTION table.
 */
package com.fenvedex.jmwe.sharedextensions.storage;

import com.fenvedex.jmwe.actions.storage.ActionTO;

import net.java.ao.schema.Table;

@Table(value = "SHARED_ACTION")
public interface SharedActionTO extends ActionTO {
}
