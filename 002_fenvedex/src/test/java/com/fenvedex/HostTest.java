package com.fenvedex;

import jira.standin.Host;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

/** Boots the stand-in Jira with the plug-in, as the example host does, once for a test class; "admin" is an admin. */
public abstract class HostTest {
    /**
     * Shared by every test of a class, so projects, users and issues one test creates stay visible
     * to the others.
     */
    protected static Host jira;

    @BeforeAll
    static void bootHost() throws Exception {
        jira = Host.boot();
        jira.admin("admin");
    }

    @AfterAll
    static void closeHost() {
        jira.close();
    }
}
