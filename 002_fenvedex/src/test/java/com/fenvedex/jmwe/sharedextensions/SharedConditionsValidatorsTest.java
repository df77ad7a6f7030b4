package com.fenvedex.jmwe.sharedextensions;

import com.fenvedex.HostTest;
import com.fenvedex.jmwe.plugins.conditions.SharedCondition;

import com.opensymphony.module.propertyset.PropertySet;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Shared conditions and validators over REST, and the Shared condition / validator on a transition. */
public class SharedConditionsValidatorsTest extends HostTest {
    /**
     * This is the same plug-in key as in EditorPagesTest.
     */
    static final String PLUGIN = "com.fenvedex.jmwe.jira-misc-workflow-extensions";

    @BeforeAll
    static void setUp() {
        jira.user("alice");
        jira.project("CHK", "Checked", "admin");
        jira.issueType("Task", false);
        jira.workflow("checked-wf", List.of("Open", "Done"), List.of(List.of("Finish", "Open", "Done")));
        jira.useWorkflow("CHK", "checked-wf");
    }

    /**
     * For example, ("condition", "GroovyCondition", "conditions", "true") names the class
     * com.fenvedex.jmwe.plugins.conditions.GroovyCondition. The script goes into the XML as is, so
     * it must hold no character that XML needs escaped, such as < or &.
     */
    public static Map<String, Object> groovyModule(String tag, String type, String kind, String script) {
        return Map.of("pluginModuleKey", PLUGIN + ":" + type, "configuration", "<" + tag + " type=\"class\"><arg name=\"class.name\">"
                + "com.fenvedex.jmwe.plugins." + kind + "." + type + "</arg><arg name=\"groovyExpression\">" + script + "</arg></" + tag + ">");
    }

    /**
     * This is also used by EditorPagesTest, and it always calls as admin.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> put(String path, Map<String, Object> model) throws Exception {
        return (Map<String, Object>) jira.rest("admin", "PUT", path, model).getJson();
    }

    @Test
    void sharedValidatorRefusesAndSharedConditionRuns() throws Exception {
        Map<String, Object> condition = put("/shared-conditions", Map.of("name", "ok", "anyCondition", false,
                "conditions", List.of(groovyModule("condition", "GroovyCondition", "conditions", "issue.summary == 'ok'"))));
        Map<String, Object> validator = put("/shared-validators", Map.of("name", "described",
                "validators", List.of(groovyModule("validator", "GroovyValidator", "validators", "issue.description != null"))));
        // Both checks sit on the same transition, so Finish needs both of them to pass.
        jira.addModule("checked-wf", "Finish", "SharedCondition", Map.of("shared-condition-id", condition.get("id")));
        jira.addModule("checked-wf", "Finish", "SharedValidator", Map.of("shared-validator-id", validator.get("id")));
        String key = jira.createIssue("alice", Map.of("project", "CHK", "issuetype", "Task", "summary", "ok")).getKey();

        // The summary "ok" meets the condition, but the description is still null, so the
        // validator refuses.
        assertFalse(jira.transition("alice", key, "Finish").isTaken());
        jira.editIssue("alice", key, Map.of("description", "described"));
        assertTrue(jira.transition("alice", key, "Finish").isTaken());

        // the Shared condition's own check, behind the licence gate
        Method check = SharedCondition.class.getDeclaredMethod("doPassesCondition", Map.class, Map.class, PropertySet.class);
        // The method is reached by reflection, so access checks have to be lifted before the call.
        check.setAccessible(true);
        // Built by the container so that its dependencies are supplied.
        SharedCondition shared = jira.container.create(SharedCondition.class);
        // Each call gets a fresh mutable copy, since Map.of cannot be written to.
        Map<String, Object> vars = Map.of("issue", jira.issue(key), "originalissueobject", jira.issue(key));
        // The id is passed as a String, the way workflow arguments hold it.
        assertEquals(true, check.invoke(shared, new HashMap<>(vars), Map.of("shared-condition-id", String.valueOf(condition.get("id"))), null));
        // Without a shared condition 999 the check throws, and reflection wraps that in
        // InvocationTargetException.
        assertThrows(InvocationTargetException.class, () -> check.invoke(shared, new HashMap<>(vars), Map.of("shared-condition-id", "999"), null));
    }

    @Test
    @SuppressWarnings("unchecked")
    void manageOverRest() throws Exception {
        assertEquals(403, jira.rest("alice", "GET", "/shared-conditions", null).status);
        // A shared validator with an empty validator list is rejected.
        assertEquals(400, jira.rest("admin", "PUT", "/shared-validators", Map.of("name", "none", "validators", List.of())).status);
        Map<String, Object> validator = put("/shared-validators", Map.of("name", "v",
                "validators", List.of(groovyModule("validator", "GroovyValidator", "validators", "true"))));
        assertEquals(200, jira.rest("admin", "POST", "/shared-validators/" + validator.get("id") + "/copy", null).status);
        List<Map<String, Object>> all = (List<Map<String, Object>>) jira.rest("admin", "GET", "/shared-validators", null).getJson();
        // The copy is named "Copy of " plus the original name. If it is missing, get() throws and
        // the test fails.
        Map<String, Object> copy = all.stream().filter(v -> v.get("name").equals("Copy of v")).findFirst().get();
        assertEquals(200, jira.rest("admin", "DELETE", "/shared-validators/" + copy.get("id"), null).status);
        assertEquals(404, jira.rest("admin", "GET", "/shared-validators/" + copy.get("id"), null).status);
        Map<String, Object> any = put("/shared-conditions", Map.of("name", "any", "anyCondition", true,
                "conditions", List.of(groovyModule("condition", "GroovyCondition", "conditions", "true"))));
        jira.rest("admin", "POST", "/shared-conditions/" + any.get("id") + "/copy", null);
        // The copy keeps the original's anyCondition.
        assertEquals(true, ((List<Map<String, Object>>) jira.rest("admin", "GET", "/shared-conditions", null).getJson()).stream()
                .filter(c -> c.get("name").equals("Copy of any")).findFirst().get().get("anyCondition"));
    }
}
