/*
 * Mutable Lombok bean holding an event id plus lists of field names and of from and to status
 * strings.
 */
package com.fenvedex.jmwe.actions.models;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@NoArgsConstructor
@AllArgsConstructor
@Getter
@Setter
public class Event {
	private Long eventId;
	/**
	 * The lists start empty, so a no-args instance, or JSON that omits a key, gives an empty list
	 * rather than null.
	 */
	private List<String> fields = new ArrayList<String>();
	private List<String> fromStatuses = new ArrayList<String>();
	private List<String> toStatuses = new ArrayList<String>();
}
