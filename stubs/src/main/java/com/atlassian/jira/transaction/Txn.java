// Stand-in for Jira's Txn (the plug-in's host), written for this project from its callers. The in-memory store writes
// each change as it is made: a transaction here only keeps whether it was committed or rolled back, nested on a thread.
package com.atlassian.jira.transaction;

public final class Txn {
    private static final ThreadLocal<Transaction> CURRENT = new ThreadLocal<>();

    private Txn() {
    }

    public static Transaction begin() {
        boolean outer = CURRENT.get() == null;
        Transaction txn = new Transaction() {
            private boolean done;

            public void commit() {
                if (done) {
                    throw new IllegalStateException("The transaction has already been committed or rolled back");
                }
                end();
            }

            public void rollback() {
                if (!done) {
                    end();
                }
            }

            public void finallyRollbackIfNotCommitted() {
                rollback();
            }

            private void end() {
                done = true;
                if (outer) {
                    CURRENT.remove();
                }
            }
        };
        if (outer) {
            CURRENT.set(txn);
        }
        return txn;
    }
}
