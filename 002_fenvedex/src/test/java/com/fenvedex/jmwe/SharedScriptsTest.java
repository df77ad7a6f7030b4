package com.fenvedex.jmwe;

import com.fenvedex.groovy.models.SharedScriptModel;
import com.fenvedex.groovy.storage.SharedScriptStorage;
import com.fenvedex.jmwe.webwork.SharedScriptEditor;
import com.fenvedex.jmwe.webwork.SharedScripts;
import com.fenvedex.HostTest;
import jira.standin.Host;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.assertNull;

/** Shared scripts over /shared-scripts and on the SharedScripts and SharedScriptEditor pages. */
class SharedScriptsTest extends HostTest {
    @BeforeAll
    static void users() {
        jira.user("alice");
    }

    private static List<String> pageNames() throws Exception {
        SharedScripts page = (SharedScripts) jira.action("admin", "JMWESharedScripts", Map.of()).action;
        return page.getSharedScripts().stream().map(SharedScriptModel::getName).collect(Collectors.toList());
    }

    @Test
    @SuppressWarnings("unchecked")
    void restCrudAndRename() throws Exception {
        assertEquals(201, jira.rest("admin", "POST", "/shared-scripts", Map.of("key", "util", "code", "1 + 1")).status);
        // A key that already exists is refused.
        assertEquals(400, jira.rest("admin", "POST", "/shared-scripts", Map.of("key", "util", "code", "2")).status);
        // A user who is not an admin is refused with 400 here.
        assertEquals(400, jira.rest("alice", "GET", "/shared-scripts", null).status);

        assertEquals(200, jira.rest("admin", "PUT", "/shared-scripts/util", Map.of("code", "2 + 2", "description", "math")).status);
        Map<String, Object> util = (Map<String, Object>) jira.rest("admin", "GET", "/shared-scripts/util", null).getJson();
        assertEquals("2 + 2", util.get("code"));
        assertEquals("math", util.get("description"));

        // a new key renames, keeping the code and description
        assertEquals(200, jira.rest("admin", "PUT", "/shared-scripts/util", Map.of("key", "maths")).status);
        // After the rename, the old key no longer resolves.
        assertEquals(400, jira.rest("admin", "GET", "/shared-scripts/util", null).status);
        assertEquals("2 + 2", ((Map<String, Object>) jira.rest("admin", "GET", "/shared-scripts/maths", null).getJson()).get("code"));
        assertTrue(pageNames().contains("maths") && !pageNames().contains("util"));

        assertEquals(200, jira.rest("admin", "DELETE", "/shared-scripts/maths", null).status);
        assertFalse(pageNames().contains("maths"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void aScriptRunsTheUpdatedSharedScript() throws Exception {
        jira.rest("admin", "POST", "/shared-scripts", Map.of("key", "Pricing", "code", "static price() { 'v1' }"));
        Map<String, Object> run = Map.of("sourceCode", "Pricing.price()");
        assertEquals("v1", ((Map<String, Object>) jira.rest("admin", "POST", "/groovy/test", run).getJson()).get("result"));
        jira.rest("admin", "PUT", "/shared-scripts/Pricing", Map.of("code", "static price() { 'v2' }"));
        // A run after the update gets the new code.
        assertEquals("v2", ((Map<String, Object>) jira.rest("admin", "POST", "/groovy/test", run).getJson()).get("result"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void importReportsEachOutcome() throws Exception {
        SharedScriptStorage storage = jira.component(SharedScriptStorage.class);
        long now = System.currentTimeMillis();
        // Stored dates are set against the imported "modified" values. "same" has identical code,
        // so its dates do not matter. "newer" is stored later than it is imported (now against now
        // - 3000). "older" is stored before its import (now - 5000 against now). "undated" is
        // imported without a date, so only its existing copy counts.
        storage.saveSharedScript("same", "a", null, new Date(now - 1000));
        storage.saveSharedScript("newer", "b", null, new Date(now));
        storage.saveSharedScript("older", "c", null, new Date(now - 5000));
        storage.saveSharedScript("undated", "d", null, new Date(now));
        List<Map<String, Object>> input = List.of(
                Map.of("key", "same", "code", "a", "modified", now),
                Map.of("key", "newer", "code", "B", "modified", now - 3000),
                Map.of("key", "older", "code", "C", "modified", now),
                Map.of("key", "undated", "code", "D"),
                Map.of("key", "fresh", "code", "E"));
        Map<String, Object> result = (Map<String, Object>) jira.rest("admin", "POST", "/shared-scripts/import", input).getJson();
        assertEquals(Map.of("same", "identical", "newer", "skipped_newer", "older", "updated",
                "undated", "skipped_existing", "fresh", "added"), result);
        // An "updated" outcome writes the imported code.
        assertEquals("C", storage.getSharedScript("older").getScript());

        // With replaceNewer, stored copies that are newer or undated are overwritten too.
        result = (Map<String, Object>) jira.rest("admin", "POST", "/shared-scripts/import?replaceNewer=true", input).getJson();
        assertEquals("replaced_newer", result.get("newer"));
        assertEquals("replaced", result.get("undated"));
        assertEquals("B", storage.getSharedScript("newer").getScript());
        // An entry without a key fails the whole import with 400.
        assertEquals(400, jira.rest("admin", "POST", "/shared-scripts/import", List.of(Map.of("code", "x"))).status);
    }

    @Test
    void editorPageLoadsSavesAndRenames() throws Exception {
        // Calling the action with a script saves it.
        jira.action("admin", "JMWESharedScriptEditor", Map.of("name", "page", "script", "'v1'", "description", "first"));
        // The !Default command only loads the named script.
        SharedScriptEditor editor = (SharedScriptEditor) jira.action("admin", "JMWESharedScriptEditor!Default", Map.of("name", "page")).action;
        assertEquals("'v1'", editor.getScript());
        assertEquals("page", editor.getInitialName());
        // A refused non-admin save leaves the stored script unchanged, as the next line checks.
        assertEquals("permissionviolation", jira.action("alice", "JMWESharedScriptEditor", Map.of("name", "page", "script", "'x'")).result);
        assertEquals("'v1'", jira.component(SharedScriptStorage.class).getSharedScript("page").getScript());

        // A name that differs from initialName renames: the old key is removed and the new one
        // holds the new script.
        Host.ActionResult renamed = jira.action("admin", "JMWESharedScriptEditor",
                Map.of("name", "page2", "initialName", "page", "script", "'v2'"));
        assertEquals("/secure/JMWESharedScripts.jspa", renamed.action.getRedirectUrl());
        SharedScriptStorage storage = jira.component(SharedScriptStorage.class);
        assertNull(storage.getSharedScript("page"));
        assertEquals("'v2'", storage.getSharedScript("page2").getScript());
    }
}
