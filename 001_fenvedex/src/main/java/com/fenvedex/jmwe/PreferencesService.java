/*
 * Reads, sets and clears one global flag telling whether exceptions should be thrown.
 */
package com.fenvedex.jmwe;

public interface PreferencesService {
	Boolean isThrowExceptions();
	void setThrowExceptions(final boolean throwExceptions);
	void clearThrowExceptions();
}
