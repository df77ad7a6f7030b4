// Stand-in for Jira's Transaction (the plug-in's host), written for this project from its callers.
package com.atlassian.jira.transaction;

public interface Transaction {
    void commit();

    void finallyRollbackIfNotCommitted();
}
