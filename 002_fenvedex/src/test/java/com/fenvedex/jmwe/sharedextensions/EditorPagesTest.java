package com.fenvedex.jmwe.sharedextensions;

import com.fenvedex.HostTest;
import com.fenvedex.jmwe.webwork.ActionEditor;
import com.fenvedex.jmwe.webwork.AddConditionPage;
import com.fenvedex.jmwe.webwork.AddPostFunctionPage;
import com.fenvedex.jmwe.webwork.sharedextensions.SharedConditionEditor;
import com.fenvedex.jmwe.webwork.sharedextensions.SharedExtensionsPage;
import com.fenvedex.jmwe.webwork.sharedextensions.SharedValidatorEditor;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static com.fenvedex.jmwe.sharedextensions.SharedConditionsValidatorsTest.groovyModule;
import static com.fenvedex.jmwe.sharedextensions.SharedConditionsValidatorsTest.put;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The shared extensions page and the editor pages, each opened (doDefault) and saved (doExecute). */
class EditorPagesTest extends HostTest {
    /**
     * Module keys are this prefix, a colon and the module name, e.g. PLUGIN + ":GroovyCondition".
     */
    static final String PLUGIN = "com.fenvedex.jmwe.jira-misc-workflow-extensions";

    /**
     * Copies the parameters into a mutable map, because callers later add ids to the result.
     * groovyExpression defaults to "true" only when the caller gave none.
     */
    static Map<String, Object> form(Map<String, Object> params) {
        Map<String, Object> form = new HashMap<>(params);
        form.put("correlationId", "$correlationId");
        form.putIfAbsent("groovyExpression", "true");
        return form;
    }

    @Test
    @SuppressWarnings("unchecked")
    void pagesOpenAndSave() throws Exception {
        // A draft with no post-functions, so the one added below is the only one and sits at index
        // 0.
        Map<String, Object> action = put("/shared-actions", Map.of("name", "a", "draft", true, "postFunctions", List.of()));
        Map<String, Object> condition = put("/shared-conditions", Map.of("name", "c",
                "conditions", List.of(groovyModule("condition", "GroovyCondition", "conditions", "true"))));
        Map<String, Object> validator = put("/shared-validators", Map.of("name", "v",
                "validators", List.of(groovyModule("validator", "GroovyValidator", "validators", "true"))));
        SharedExtensionsPage page = (SharedExtensionsPage) jira.action("admin", "JMWESharedExtensions", Map.of()).action;
        // Names are matched with their quotes, so "c" must be a whole JSON string and not just a
        // letter inside another value.
        assertTrue(page.getSerializedConditionsList().contains("\"c\"") && page.getSerializedValidatorsList().contains("\"v\""));

        assertTrue(((ActionEditor<?>) jira.action("admin", "JMWESharedActionEditor!Default", Map.of("actionId", action.get("id"), "draft", true))
                .action).getExtensionJson().contains("\"a\""));
        // Saving with no parameters redirects back to the shared extensions page.
        assertEquals("/secure/JMWESharedExtensions.jspa", jira.action("admin", "JMWESharedActionEditor", Map.of()).action.getRedirectUrl());
        assertTrue(((SharedConditionEditor) jira.action("admin", "JMWESharedConditionEditor!Default", Map.of("conditionId", condition.get("id")))
                .action).getExtensionJson().contains("\"c\""));
        assertTrue(((SharedValidatorEditor) jira.action("admin", "JMWESharedValidatorEditor!Default", Map.of("validatorId", validator.get("id")))
                .action).getExtensionJson().contains("\"v\""));

        // The "Shared_" prefix on the id makes the page add to this shared action.
        Map<String, Object> addFunction = form(Map.of("prefixActionId", "Shared_" + action.get("id"), "pluginModuleKey", PLUGIN + ":GroovyFunction", "position", 1));
        // The redirect carries draft=true because the action was created as a draft.
        assertEquals("/secure/JMWESharedActionEditor!Default.jspa?actionId=" + action.get("id") + "&draft=true",
                jira.action("admin", "JMWEAddPostFunction", addFunction).action.getRedirectUrl());
        List<Map<String, Object>> functions = (List<Map<String, Object>>) ((Map<String, Object>) jira.rest("admin", "GET",
                "/shared-actions/" + action.get("id") + "?draft=true", null).getJson()).get("postFunctions");
        assertEquals(1, functions.size());
        // Reopening with the saved function's id shows its descriptor, which holds the "true"
        // default that form() filled in.
        addFunction.put("draftPostFunctionId", functions.get(0).get("id"));
        assertTrue(((AddPostFunctionPage) jira.action("admin", "JMWEAddPostFunction!Default", addFunction).action).getDescriptorHtml()
                .contains("groovyExpression=true"));
        // This caller's own groovyExpression overrides form()'s default.
        Map<String, Object> addCondition = form(Map.of("sharedConditionId", condition.get("id"), "pluginModuleKey", PLUGIN + ":GroovyCondition",
                "groovyExpression", "issue.priority != null"));
        jira.action("admin", "JMWEAddCondition", addCondition);
        Map<String, Object> addValidator = form(Map.of("sharedValidatorId", validator.get("id"), "pluginModuleKey", PLUGIN + ":GroovyValidator", "errorMessage", "no"));
        jira.action("admin", "JMWEAddValidator", addValidator);
        List<Map<String, Object>> conditions = (List<Map<String, Object>>) ((Map<String, Object>) jira.rest("admin", "GET",
                "/shared-conditions/" + condition.get("id"), null).getJson()).get("conditions");
        // There is one condition from creation plus the added one. The new condition is taken to
        // be appended, so index 1 is the one just added.
        assertEquals(2, conditions.size());
        addCondition.put("conditionId", conditions.get(1).get("id"));
        assertTrue(((AddConditionPage) jira.action("admin", "JMWEAddCondition!Default", addCondition).action).getDescriptorHtml()
                .contains("groovyExpression=issue.priority != null"));
        // The validator likewise grows from one to two.
        assertEquals(2, ((List<?>) ((Map<String, Object>) jira.rest("admin", "GET", "/shared-validators/" + validator.get("id"), null).getJson()).get("validators")).size());
    }
}
