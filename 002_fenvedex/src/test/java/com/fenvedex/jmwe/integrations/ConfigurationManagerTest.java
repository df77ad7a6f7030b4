package com.fenvedex.jmwe.integrations;

import com.fenvedex.HostTest;
import jira.standin.ConfigurationManager;
import com.opensymphony.workflow.loader.ValidatorDescriptor;
import jira.standin.Host;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** A Configuration Manager snapshot of JMWE's shared scripts and of a workflow with JMWE modules, deployed on an empty Jira. */
class ConfigurationManagerTest extends HostTest {
    @Test
    void snapshotDeployedOnAnotherJiraMapsCustomFieldIds() throws Exception {
        // Unrelated takes an id first, so Severity's id here differs from the id it gets on the
        // target. The asserts only pass if the deployment remaps custom field ids.
        jira.customField("Unrelated", "textfield", List.of());
        String severity = jira.customField("Severity", "textfield", List.of()).getId();
        jira.rest("admin", "POST", "/shared-scripts", Map.of("key", "severity", "code", "issue.get('" + severity + "')", "description", "d"));
        jira.workflow("Triage", List.of("New", "Triaged"), List.of(List.of("Triage", "New", "Triaged")));
        jira.addModule("Triage", "Triage", "GroovyValidator", Map.of("field", severity, "groovyExpression", "issue.get('" + severity + "') != null",
                "errorMessage", "Severity?"));
        ConfigurationManager.Snapshot snapshot = jira.createSnapshot(List.of("Triage"));

        Host target = Host.boot();
        try {
            target.admin("admin");
            String targetSeverity = target.customField("Severity", "textfield", List.of()).getId();
            // This script exists only on the target. A list of size 1 afterwards shows that the
            // snapshot replaces the shared scripts instead of merging with them.
            target.rest("admin", "POST", "/shared-scripts", Map.of("key", "old", "code", "1", "description", "d"));
            target.deploySnapshot(snapshot);
            List<?> scripts = (List<?>) target.rest("admin", "GET", "/shared-scripts", null).getJson();
            assertEquals(1, scripts.size());
            assertEquals("issue.get('" + targetSeverity + "')", ((Map<?, ?>) scripts.get(0)).get("code"));
            // The remapped id must appear both in the plain field arg and inside the Groovy
            // expression text.
            Map<?, ?> args = ((ValidatorDescriptor) target.workflows.getAction("Triage", "Triage").getValidators().get(0)).getArgs();
            assertEquals(targetSeverity, args.get("field"));
            assertEquals("issue.get('" + targetSeverity + "') != null", args.get("groovyExpression"));
        } finally {
            // Every booted Host is closed, even when an assert fails.
            target.close();
        }
    }
}
