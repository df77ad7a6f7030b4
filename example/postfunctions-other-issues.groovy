// Post-functions that act on other issues, each run by taking a transition through the example host.
// `jira` is the stand-in Jira (jira.standin.Host) with JMWE loaded.
import com.atlassian.jira.issue.IssueFieldConstants

jira.admin("admin")
jira.user("alice")
jira.project("OPS", "Operations", "admin")
jira.project("SUP", "Support", "admin")
def taskType = jira.issueType("Task", false)
def subTaskType = jira.issueType("Sub-task", true)
def team = jira.customField("Team", "text", [])
def blocks = jira.linkType("Blocks", "blocks", "is blocked by")
def relates = jira.linkType("Relates", "relates to", "relates to")

// one transition per job, each from any status back to Open; Done for the parent transitions
def transitionNames = ["Link", "Unlink", "Unlink filtered", "Comment linked", "Copy from linked", "Copy to linked", "Copy to parent",
            "Add to parent", "Copy fields", "Set linked", "Clear linked", "Transition parent", "Create issues", "Transition", "Transition by id", "Transition linked"]
jira.workflow("Other issues", ["Open", "Done"], transitionNames.collect { [it, "*", "Open"] } + [["Finish", "*", "Done"]])
jira.useWorkflow("OPS", "Other issues")
jira.useWorkflow("SUP", "Other issues")
def task = { String summary, Map more = [:] -> jira.createIssue("admin", [project: "OPS", issuetype: "Task", summary: summary] + more).key }
def show = { String key -> def i = jira.issue(key); "$key [${i.status.name}] ${i.summary} / description: ${i.description} / Team: ${i.getCustomFieldValue(team)}" }
def links = { String key -> def i = jira.issue(key)
    (jira.links.getOutwardLinks(i.id).findAll { !it.systemLink }.collect { "${it.issueLinkType.outward} ${it.destinationObject.key}" } +
     jira.links.getInwardLinks(i.id).findAll { !it.systemLink }.collect { "${it.issueLinkType.inward} ${it.sourceObject.key}" }).sort() }
def take = { String key, String transition -> def r = jira.transition("alice", key, transition, null, null); println "  $transition on $key: $r"; r }
def logs = { jira.rest("admin", "GET", "/logs?successes=true", null).json.collect { "${it.outcome} ${it.message ?: ''}".trim() } }

// Create issue(s): in a fixed project, linked to the current issue (which it blocks), summary from a template,
// description copied, Team set, a comment on the current issue; a sub-task of the current issue in a calculated
// project with all fields copied; two issues from an iteration script with the create screen's fields copied, each
// changed by a post-creation script
println "Create issue(s)"
def origin = task("Origin", [description: "to follow up", labels: ["ops"]])
jira.addModule("Other issues", "Create issues", "CreateIssueFunction", [projectKey: "SUP", issuetype: taskType.id, selectedLinkType: "inward:${blocks.id}",
        fieldsToSet: '{"summary":{"action":"template","value":"Follow-up of ${issue.key}"},"description":{"action":"copy"},"' + team.id + '":{"action":"set","value":"Support"}}',
        commentIssue: "yes", commentType: "template", comment: 'Created ${newIssueKey}'])
jira.addModule("Other issues", "Create issues", "CreateIssueFunction", [projectKey: '$calculated$', calculatedProjectKey: "issue.projectObject.key",
        issuetype: subTaskType.id, parentIssueType: "currentIssue", fieldsToSet: '{"summary":{"action":"set","value":"Check"}}',
        fieldsToCopy: "all-fields"])
jira.addModule("Other issues", "Create issues", "CreateIssueFunction", [projectKey: "OPS", issuetype: taskType.id, createMultiple: "yes",
        iterationScript: "['alpha', 'beta']", fieldsToSet: '{"summary":{"action":"template","value":"Part ${it}"}}', fieldsToCopy: "screen-fields",
        runPostCreationScript: "yes", postCreationScript: "newIssue.setFieldValue('description', 'part ' + it)"])
take(origin, "Create issues")
println "  comments of $origin: " + jira.comments(origin)*.body + ", links: " + links(origin)
def followUp = jira.comments(origin)[0].body - "Created "
println "  " + show(followUp)
println "  sub-tasks of $origin (all fields copied): " + jira.issue(origin).subTaskObjects.collect { show(it.key) }
println "  parts: " + ["alpha", "beta"].collect { p -> jira.jql.search(jira.user("admin"), jira.jql.parseQuery(jira.user("admin"), "summary ~ 'Part $p'").query, com.atlassian.jira.web.bean.PagerFilter.unlimitedFilter).results.collect { it.key + " " + it.description + " " + it.labels*.label } }

// Link issues: issues found by JQL get linked (outward "blocks"); a mistake: a link type that is not "direction:id"
println "Link issues"
def hub = task("Hub")
def found = [task("Found one", [description: "found"]), task("Found two", [description: "found"])]
jira.addModule("Other issues", "Link", "LinkIssuesFunction", [selectedLinkType: "outward:${blocks.id}", jql: 'description ~ "found"', maxIssues: 10])
take(hub, "Link")
println "  links of $hub: " + links(hub)

// Unlink issues: every link, then only those a filter script keeps
println "Unlink issues"
def a = task("Unlink all"); def b = task("B"); def c = task("C")
jira.link("admin", a, "Blocks", b); jira.link("admin", c, "Relates", a)
jira.addModule("Other issues", "Unlink", "UnlinkIssuesFunction", [groovyExpression: "true"])
take(a, "Unlink")
println "  links of $a: " + links(a)
def d = task("Unlink filtered"); jira.link("admin", d, "Blocks", b); jira.link("admin", d, "Relates", c)
jira.addModule("Other issues", "Unlink filtered", "UnlinkIssuesFunction", [groovyExpression: 'linkTypeName == "relates to"'])
take(d, "Unlink filtered")
println "  links of $d: " + links(d)

// Comment linked issues: the issues this one blocks get a comment (a template)
println "Comment linked issues"
def e = task("Commenter"); def e1 = task("Blocked 1"); def e2 = task("Related")
jira.link("admin", e, "Blocks", e1); jira.link("admin", e, "Relates", e2)
jira.addModule("Other issues", "Comment linked", "CommentLinkedIssuesFunction", [selectedLinkType: "outward:${blocks.id}",
        valueType: "template", value: 'Unblocked by ${issue.key}', sendNotification: "no"])
take(e, "Comment linked")
println "  comments: $e1 " + jira.comments(e1)*.body + ", $e2 " + jira.comments(e2)*.body

// Copy field from linked issues: description from the issues blocking this one (inward) into Team
println "Copy field from linked issues"
def f = task("Receiver"); def f1 = task("Source", [description: "Platform"])
jira.link("admin", f1, "Blocks", f)
jira.addModule("Other issues", "Copy from linked", "CopyFieldValueFromLinkedIssueFunction", [selectedLinkType: "inward:${blocks.id}",
        field: "description", destField: team.id])
take(f, "Copy from linked")
println "  " + show(f)

// Copy field to linked issues: Team to the issues related to this one (this post-function takes one link type, no "*:*")
println "Copy field to linked issues"
def g = task("Giver", [(team.id): "Billing"]); def g1 = task("Linked 1"); def g2 = task("Linked 2")
jira.link("admin", g, "Blocks", g1); jira.link("admin", g2, "Relates", g)
jira.addModule("Other issues", "Copy to linked", "CopyFieldValueToLinkedIssuesFunction", [selectedLinkType: "inward:${relates.id}", field: team.id])
take(g, "Copy to linked")
println "  " + show(g1) + "\n  " + show(g2)

// Copy field to parent: a sub-task's Team to its parent
println "Copy field to parent"
def parent = task("Parent")
def sub = jira.createIssue("admin", [project: "OPS", issuetype: "Sub-task", summary: "Sub", parent: parent, (team.id): "Search"]).key
jira.addModule("Other issues", "Copy to parent", "CopyFieldValueToParentFunction", [field: team.id])
take(sub, "Copy to parent")
println "  " + show(parent)

// Add field value to parent (no factory: its field is set in the descriptor, as a workflow XML import does)
println "Add field value to parent"
jira.addModule("Other issues", "Add to parent", "AddFieldValueToParentFunction", [:])
jira.workflows.getAction("Other issues", "Add to parent").unconditionalResult.postFunctions
        .find { it.args["class.name"].endsWith("AddFieldValueToParentFunction") }.args.field = "labels"
def sub2 = jira.createIssue("admin", [project: "OPS", issuetype: "Sub-task", summary: "Sub 2", parent: parent, labels: ["infra"]]).key
take(sub2, "Add to parent")
println "  labels of $parent: " + jira.issue(parent).labels*.label

// Copy issue fields: from the parent (-2000) to the sub-tasks' ... destination: the issue itself? here: to the issues a JQL finds
println "Copy issue fields"
def h = task("Copier", [description: "copied text", (team.id): "Core"]); def h1 = task("Copy target 1"); def h2 = task("Copy target 2")
jira.link("admin", h, "Relates", h1); jira.link("admin", h, "Blocks", h2)
jira.addModule("Other issues", "Copy fields", "CopyIssueFieldsFunction", [
        copyFieldsConfig: '[{"sourceField":"description","destinationField":"' + team.id + '"},{"sourceField":"summary","destinationField":"description","options":{"appendValues":false}}]',
        selectedLinkTypeSource: "groovy:[issue]", selectedLinkTypeDestination: "jql:issuekey in (${h1}, ${h2})"])
take(h, "Copy fields")
println "  " + show(h1) + "\n  " + show(h2)

// Set field value of linked issues: Team of the issues this one blocks, from a Groovy expression
println "Set field value of linked issues"
def k = task("Setter"); def k1 = task("Blocked"); def k2 = task("Not blocked")
jira.link("admin", k, "Blocks", k1); jira.link("admin", k, "Relates", k2)
jira.addModule("Other issues", "Set linked", "SetFieldValueOfLinkedIssuesFunction", [selectedLinkType: "outward:${blocks.id}", field: team.id,
        valueType: "expression", value: '"set by " + issue.key'])
take(k, "Set linked")
println "  " + show(k1) + "\n  " + show(k2)

// Clear field value of linked issues: description and Team of every linked issue ("any link"), not of others
println "Clear field value of linked issues"
def m = task("Clearer"); def m1 = task("Related", [description: "old", (team.id): "Old team"]); def m2 = task("Blocking", [description: "old too"])
def m3 = task("Not linked", [description: "kept"])
jira.link("admin", m, "Relates", m1); jira.link("admin", m2, "Blocks", m)
jira.addModule("Other issues", "Clear linked", "ClearFieldValueOfLinkedIssuesFunction", [selectedLinkType: "*:*",
        fields: "description," + team.id])
take(m, "Clear linked")
println "  " + show(m1) + "\n  " + show(m2) + "\n  " + show(m3)

// Transition parent: a sub-task takes its parent to Done, with a comment
println "Transition parent"
def p = task("Parent to finish")
def ps = jira.createIssue("admin", [project: "OPS", issuetype: "Sub-task", summary: "Last sub", parent: p]).key
jira.addModule("Other issues", "Transition parent", "TransitionParentIssueFunction", [transitionType: "rawValue", transitions: "Finish",
        commentType: "template", comment: 'All done in ${issue.key}'])
take(ps, "Transition parent")
println "  " + show(p) + " comments: " + jira.comments(p)*.body

// Transition issue: after the issue is stored, it goes on to Done by the transition's name (fields set, a comment);
// then by the transition's id, and on the Create transition
println "Transition issue"
def fin = jira.workflows.getAction("Other issues", "Finish")
jira.addModule("Other issues", "Transition", "TransitionIssueFunction", [transitionType: "rawValue", transitions: "Finish",
        fieldsToSet: '{"description":{"action":"set","value":"finished by JMWE"},"' + team.id + '":{"action":"expression","value":"issue.summary.toUpperCase()"}}',
        commentType: "template", comment: 'Moved on from ${issue.status.name}'], true)
jira.addModule("Other issues", "Transition by id", "TransitionIssueFunction", [transitionType: "rawValue", transitions: "${fin.id}"], true)
def t = task("Moves on")
take(t, "Transition")
println "  " + show(t) + " comments: " + jira.comments(t)*.body
println "  by id: " + take(task("Moves on by id"), "Transition by id").issue.status.name
// on the Create transition (last), by id: the new issue goes straight on to Done
jira.workflow("Straight to done", ["Open", "Done"], [["Finish", "*", "Done"]])
def finId = jira.workflows.getAction("Straight to done", "Finish").id
jira.addModule("Straight to done", "Create", "TransitionIssueFunction", [transitionType: "rawValue", transitions: "$finId"], true)
jira.useWorkflow("SUP", "Straight to done")
def created = jira.createIssue("alice", [project: "SUP", issuetype: "Task", summary: "Done at once"]).key
println "  created " + show(created) + ", may now: " + jira.availableTransitions("alice", created)
jira.useWorkflow("SUP", "Other issues")

// Transition linked issues: the issues this one blocks go to Done, with a comment; a related one stays
println "Transition linked issues"
def l = task("Unblocker"); def l1 = task("Blocked"); def l2 = task("Related")
jira.link("admin", l, "Blocks", l1); jira.link("admin", l, "Relates", l2)
jira.addModule("Other issues", "Transition linked", "TransitionLinkedIssuesFunction", [selectedLinkType: "outward:${blocks.id}",
        transitionType: "rawValue", transitions: "Finish", commentType: "text", comment: "Unblocked"])
take(l, "Transition linked")
println "  " + show(l1) + " comments: " + jira.comments(l1)*.body + "\n  " + show(l2)

// harmless mistakes the code checks for: each run fails, is logged, and the transition is still taken
println "Mistakes"
def mistake = { String transition, String module, Map form ->
    jira.workflow("Mistakes " + transition, ["Open"], [[transition, "*", "Open"]])
    jira.addModule("Mistakes " + transition, transition, module, form)
    jira.useWorkflow("SUP", "Mistakes " + transition)
    take(jira.createIssue("admin", [project: "SUP", issuetype: "Task", summary: "Mistake"]).key, transition)
    println "    logged: " + logs()[0]
}
mistake("Create issues", "CreateIssueFunction", [projectKey: "NOPE", issuetype: taskType.id])
mistake("Link", "LinkIssuesFunction", [selectedLinkType: "outward:blocks", jql: "project = OPS", maxIssues: 10])
mistake("Copy to linked", "CopyFieldValueToLinkedIssuesFunction", [selectedLinkType: "*:*", field: team.id])
mistake("Comment linked", "CommentLinkedIssuesFunction", [selectedLinkType: "", value: "x"])
mistake("Transition", "TransitionIssueFunction", [transitionType: "rawValue", transitions: "No such transition"])
mistake("Set linked", "SetFieldValueOfLinkedIssuesFunction", [selectedLinkType: "*:*", field: "nofield", value: "x"])

println "execution logs: " + logs()
