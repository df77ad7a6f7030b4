package com.fenvedex.jmwe.plugins.functions;

import com.atlassian.jira.issue.comments.Comment;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.label.Label;
import com.atlassian.jira.issue.link.IssueLinkType;
import com.fenvedex.HostTest;
import com.opensymphony.workflow.loader.FunctionDescriptor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The post-functions acting on other issues, each run by taking a workflow transition whose post-function it is. */
class OtherIssuesPostFunctionsTest extends HostTest {
    private static final String WF = "Other issues";
    private static CustomField team;
    private static IssueLinkType blocks;
    private static IssueLinkType relates;
    private static int transitions;

    @BeforeAll
    static void setUp() {
        jira.user("alice");
        jira.project("OPS", "Operations", "admin");
        jira.issueType("Task", false);
        jira.issueType("Sub-task", true);
        team = jira.customField("Team", "text", List.of());
        blocks = jira.linkType("Blocks", "blocks", "is blocked by");
        relates = jira.linkType("Relates", "relates to", "relates to");
        List<List<String>> steps = new ArrayList<>();
        // Every run takes the next unused transition, since the counter is shared by all tests.
        // There are 20, and the tests use 17 between them. All lead back to Open.
        for (int i = 0; i < 20; i++) {
            steps.add(List.of("T" + i, "*", "Open"));
        }
        // The target that the transitioning modules use.
        steps.add(List.of("Finish", "*", "Done"));
        jira.workflow(WF, List.of("Open", "Done"), steps);
        jira.useWorkflow("OPS", WF);
    }

    private static String task(String summary, Object... fieldValues) {
        Map<String, Object> fields = new java.util.HashMap<>(Map.of("project", "OPS", "issuetype", "Task", "summary", summary));
        // Name and value pairs. An odd count throws.
        for (int i = 0; i < fieldValues.length; i += 2) {
            fields.put((String) fieldValues[i], fieldValues[i + 1]);
        }
        return jira.createIssue("admin", fields).getKey();
    }

    private static String subTask(String parent, Object... fieldValues) {
        // The sub-task type and parent come first, so the caller's pairs can override them.
        return task("Sub", Stream.concat(Stream.of("issuetype", "Sub-task", "parent", parent), Stream.of(fieldValues)).toArray());
    }

    /** Adds the module to a transition of its own and takes it on the issue as alice. */
    private static String run(String issueKey, String moduleKey, Map<String, ?> form) {
        return run(issueKey, moduleKey, form, false);
    }

    /**
     * "last" puts the module at the end of the transition's post-functions.
     */
    private static String run(String issueKey, String moduleKey, Map<String, ?> form, boolean last) {
        String transition = "T" + transitions++;
        jira.addModule(WF, transition, moduleKey, form, last);
        assertTrue(jira.transition("alice", issueKey, transition).isTaken());
        return transition;
    }

    private static List<String> links(String key) {
        Long id = jira.issue(key).getId();
        // Each entry reads "description KEY", sorted. Inward system links are left out.
        return Stream.concat(jira.links.getOutwardLinks(id).stream().map(l -> l.getIssueLinkType().getOutward() + " " + l.getDestinationObject().getKey()),
                jira.links.getInwardLinks(id).stream().filter(l -> !l.isSystemLink())
                        .map(l -> l.getIssueLinkType().getInward() + " " + l.getSourceObject().getKey())).sorted().collect(Collectors.toList());
    }

    private static Object team(String key) {
        return jira.issue(key).getCustomFieldValue(team);
    }

    /** How many change items of the issue's history are for the field. */
    private static long changes(String key, String field) {
        return jira.history(key).stream().filter(item -> field.equals(item.getField())).count();
    }

    @Test
    void createIssuesLinkedFromAnIterationWithPostCreationScript() {
        String a = task("Origin", "description", "follow me");
        // Two issues are made, one for each iterated value, with the value as "it". Each summary
        // comes from the template, the description is copied from the origin, and Team is set by
        // the post-creation script.
        run(a, "CreateIssueFunction", Map.of("projectKey", "$calculated$", "calculatedProjectKey", "issue.projectObject.key",
                "issuetype", jira.issueType("Task", false).getId(), "selectedLinkType", "outward:" + blocks.getId(),
                "createMultiple", "yes", "iterationScript", "['x', 'y']",
                "fieldsToSet", "{\"summary\":{\"action\":\"template\",\"value\":\"Part ${it}\"},\"timeoriginalestimate\":{\"action\":\"template\",\"value\":\"2h\"}}",
                "fieldsToCopy", "screen-fields",
                "runPostCreationScript", "yes", "postCreationScript", "newIssue.setFieldValue('" + team.getId() + "', it)"));
        // Strip the "blocks " prefix to keep the created keys.
        List<String> created = links(a).stream().map(l -> l.substring("blocks ".length())).collect(Collectors.toList());
        assertEquals(List.of("Part x follow me x", "Part y follow me y"), created.stream()
                .map(k -> jira.issue(k).getSummary() + " " + jira.issue(k).getDescription() + " " + team(k)).collect(Collectors.toList()));
        // The "2h" estimate is stored in seconds: 2 × 3600 = 7200.
        assertEquals(List.of(7200L, 7200L), created.stream().map(k -> jira.issue(k).getOriginalEstimate()).collect(Collectors.toList()));
    }

    @Test
    void linkIssuesLinksWhatTheJqlFinds() {
        String hub = task("Hub");
        String found = task("Found", "description", "found me");
        task("Filtered out", "description", "found too");
        task("Other");
        // The JQL finds both "found" descriptions; the Groovy filter keeps only Found.
        run(hub, "LinkIssuesFunction", Map.of("selectedLinkType", "inward:" + blocks.getId(), "jql", "description ~ \"found\"", "maxIssues", 5,
                "useGroovyFilter", "yes", "filterExpression", "linkedIssue.summary == 'Found'"));
        assertEquals(List.of("is blocked by " + found), links(hub));
    }

    @Test
    void unlinkIssuesRemovesTheLinksTheFilterKeeps() throws Exception {
        String a = task("A"), b = task("B"), c = task("C");
        jira.link("admin", a, "Blocks", b);
        jira.link("admin", c, "Relates", a);
        // Only the link to C passes the filter and is removed. It is an inward Relates link on a.
        run(a, "UnlinkIssuesFunction", Map.of("groovyExpression", "linkedIssue.summary == 'C'"));
        assertEquals(List.of("blocks " + b), links(a));
    }

    @Test
    void commentLinkedIssuesCommentsOnlyTheRelatedOnes() throws Exception {
        String a = task("A"), b = task("B"), c = task("C");
        jira.link("admin", a, "Blocks", b);
        jira.link("admin", a, "Relates", c);
        run(a, "CommentLinkedIssuesFunction", Map.of("selectedLinkType", "outward:" + blocks.getId(), "valueType", "template", "value", "Freed by ${issue.key}"));
        assertEquals(List.of("Freed by " + a), jira.comments(b).stream().map(Comment::getBody).collect(Collectors.toList()));
        assertEquals(List.of(), jira.comments(c));
        // a JQL that finds more issues than one page of search results (50) comments on each once
        List<String> many = Stream.generate(() -> task("Many", "description", "many")).limit(55).collect(Collectors.toList());
        run(a, "CommentLinkedIssuesFunction", Map.of("selectedLinkType", "jql:description ~ \"many\"", "valueType", "raw", "value", "Seen"));
        assertEquals(55, many.stream().mapToInt(k -> jira.comments(k).size()).sum());
    }

    @Test
    void copyFieldFromLinkedIssueIntoAnotherField() throws Exception {
        String a = task("A"), source = task("Source", "description", "Platform");
        jira.link("admin", source, "Blocks", a);
        // Source blocks a, so from a the source is inward.
        run(a, "CopyFieldValueFromLinkedIssueFunction", Map.of("selectedLinkType", "inward:" + blocks.getId(), "field", "description", "destField", team.getId()));
        assertEquals("Platform", team(a));
    }

    @Test
    void copyFieldToLinkedIssuesOfOneLinkTypeAndDirection() throws Exception {
        String a = task("A", team.getId(), "Billing"), b = task("B"), c = task("C");
        jira.link("admin", a, "Blocks", b);
        jira.link("admin", c, "Blocks", a);
        run(a, "CopyFieldValueToLinkedIssuesFunction", Map.of("selectedLinkType", "inward:" + blocks.getId(), "field", team.getId()));
        // Only c blocks a, so b stays empty. Each target gets a single history item.
        assertEquals(List.of("null", "Billing"), List.of(String.valueOf(team(b)), team(c)));
        assertEquals(1, changes(c, "Team"));
    }

    @Test
    void copyFieldToParent() {
        String parent = task("Parent");
        run(subTask(parent, team.getId(), "Search"), "CopyFieldValueToParentFunction", Map.of("field", team.getId()));
        assertEquals("Search", team(parent));
        assertEquals(1, changes(parent, "Team"));
    }

    @Test
    void addFieldValueToParentAddsToWhatTheParentHas() {
        String parent = task("Parent", "labels", List.of("core"));
        String sub = subTask(parent, "labels", List.of("infra"));
        String transition = "T" + transitions++;
        jira.addModule(WF, transition, "AddFieldValueToParentFunction", Map.of());
        List<FunctionDescriptor> functions = jira.workflows.getAction(WF, transition).getUnconditionalResult().getPostFunctions();
        functions.stream().filter(f -> String.valueOf(f.getArgs().get("class.name")).endsWith("AddFieldValueToParentFunction"))
                .forEach(f -> f.getArgs().put("field", "labels")); // no factory: set as a workflow XML import would
        jira.transition("alice", sub, transition);
        assertEquals(List.of("core", "infra"), jira.issue(parent).getLabels().stream().map(Label::getLabel).sorted().collect(Collectors.toList()));
        assertEquals(1, changes(parent, "labels"));
    }

    @Test
    void copyIssueFieldsFromGroovySourcesToJqlDestinations() {
        String a = task("Copier", "description", "text", team.getId(), "Core"), b = task("B"), c = task("C");
        // The source is the transitioned issue itself, and the target is b, found by JQL. The
        // second entry has no destination, so summary is copied to summary. C is left alone.
        run(a, "CopyIssueFieldsFunction", Map.of("copyFieldsConfig", "[{\"sourceField\":\"description\",\"destinationField\":\"" + team.getId()
                + "\"},{\"sourceField\":\"summary\",\"options\":{\"ignoreEmptyValue\":true}}]",
                "selectedLinkTypeSource", "groovy:[issue]", "selectedLinkTypeDestination", "jql:issuekey in (" + b + ")"));
        assertEquals(List.of("text", "Copier"), List.of(team(b), jira.issue(b).getSummary()));
        assertEquals("C", jira.issue(c).getSummary());
    }

    @Test
    void setFieldValueOfLinkedIssuesFromAnExpression() throws Exception {
        String a = task("A"), b = task("B"), c = task("C");
        jira.link("admin", a, "Blocks", b);
        jira.link("admin", a, "Relates", c);
        run(a, "SetFieldValueOfLinkedIssuesFunction", Map.of("selectedLinkType", "outward:" + blocks.getId(), "field", team.getId(),
                "valueType", "expression", "value", "'set by ' + issue.key"));
        assertEquals(List.of("set by " + a, "null"), List.of(team(b), String.valueOf(team(c))));
    }

    @Test
    void clearFieldValueOfAnyLinkedIssue() throws Exception {
        String a = task("A"), b = task("B", "description", "old", team.getId(), "Old"), c = task("C", "description", "old too");
        jira.link("admin", a, "Relates", b);
        jira.link("admin", c, "Blocks", a);
        // Any link type in either direction, so both b (outward Relates) and c (inward Blocks) are
        // cleared.
        run(a, "ClearFieldValueOfLinkedIssuesFunction", Map.of("selectedLinkType", "*:*", "fields", "description," + team.getId()));
        assertEquals(List.of("null", "null", "null"), Stream.of(jira.issue(b).getDescription(), team(b), jira.issue(c).getDescription())
                .map(String::valueOf).collect(Collectors.toList()));
    }

    @Test
    void transitionParentByNameWithAComment() {
        String parent = task("Parent");
        String sub = subTask(parent);
        run(sub, "TransitionParentIssueFunction", Map.of("transitionType", "rawValue", "transitions", "Finish", "commentType", "template",
                "comment", "Done in ${issue.key}"));
        assertEquals("Done", jira.issue(parent).getStatus().getName());
        assertEquals("Done in " + sub, jira.comments(parent).get(0).getBody());
    }

    @Test
    void transitionIssueByNameWithFieldsAndCommentByIdAndOnCreate() {
        String a = task("Moves on");
        // Names are newline-separated. The first does not exist, so Finish is used. Team gets the
        // expression's result.
        run(a, "TransitionIssueFunction", Map.of("transitionType", "rawValue", "transitions", "No such\nFinish", "commentType", "text",
                "comment", "Moved on", "fieldsToSet", "{\"" + team.getId() + "\":{\"action\":\"expression\",\"value\":\"issue.summary.toUpperCase()\"}}"), true);
        assertEquals(List.of("Done", "MOVES ON", "Moved on"), List.of(jira.issue(a).getStatus().getName(), team(a), jira.comments(a).get(0).getBody()));
        String b = task("By id");
        // The transition id, given as a string.
        run(b, "TransitionIssueFunction", Map.of("transitionType", "rawValue", "transitions", "" + jira.workflows.getAction(WF, "Finish").getId()), true);
        assertEquals("Done", jira.issue(b).getStatus().getName());
        String c = task("By a script's ids");
        // The expression returns a list of transition ids.
        run(c, "TransitionIssueFunction", Map.of("transitionType", "expression", "calculatedTransition", "[" + jira.workflows.getAction(WF, "Finish").getId() + "]"), true);
        assertEquals("Done", jira.issue(c).getStatus().getName());
        jira.workflow("At once", List.of("Open", "Done"), List.of(List.of("Finish", "*", "Done")));
        // Put on the workflow's Create transition, so a new issue moves to Done as soon as it is
        // made.
        jira.addModule("At once", "Create", "TransitionIssueFunction", Map.of("transitionType", "rawValue", "transitions", "Finish"), true);
        jira.project("NOW", "At once", "admin");
        jira.useWorkflow("NOW", "At once");
        assertEquals("Done", jira.createIssue("alice", Map.of("project", "NOW", "issuetype", "Task", "summary", "c")).getStatus().getName());
    }

    @Test
    void transitionLinkedIssuesOfOneLinkTypeAndDirection() throws Exception {
        String a = task("A"), b = task("B"), c = task("C");
        jira.link("admin", a, "Blocks", b);
        jira.link("admin", a, "Relates", c);
        run(a, "TransitionLinkedIssuesFunction", Map.of("selectedLinkType", "outward:" + blocks.getId(), "transitionType", "rawValue", "transitions", "Finish"));
        assertEquals(List.of("Open", "Done", "Open"), Stream.of(a, b, c).map(k -> jira.issue(k).getStatus().getName()).collect(Collectors.toList()));
    }
}
