// Stand-in for the old Atlassian fugue Option (JSD 3 and older Jira APIs) (the plug-in's host), written for this project from its callers.
package com.atlassian.fugue;

/** A value that may be absent. */
public abstract class Option<A> {
    public abstract boolean isDefined();

    public abstract A get();
}
