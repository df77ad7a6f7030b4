// Stand-in for the old Atlassian fugue Option (JSD 3 and older Jira APIs) (the plug-in's host), written for this project from its callers.
package com.atlassian.fugue;

/** A value that may be absent. */
public abstract class Option<A> {
    public abstract boolean isDefined();

    public abstract A get();

    public A getOrNull() {
        return isDefined() ? get() : null;
    }

    public static <A> Option<A> none() {
        return option(null);
    }

    /** Some(value), or none when the value is null. */
    public static <A> Option<A> option(A value) {
        return new Option<A>() {
            public boolean isDefined() {
                return value != null;
            }

            public A get() {
                if (value == null) {
                    throw new java.util.NoSuchElementException();
                }
                return value;
            }
        };
    }
}
