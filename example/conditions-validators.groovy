// Conditions and validators run through the example host: each a run that passes and one that refuses.
import com.fenvedex.jmwe.plugins.conditions.*
import com.opensymphony.workflow.basic.BasicWorkflowContext

jira.admin("admin"); jira.user("alice"); jira.user("bob")
jira.addToGroup("alice", "approvers")
jira.project("CV", "Conditions and validators", "admin")
jira.issueType("Task", false); jira.issueType("Sub-task", true)
jira.addToRole("alice", "CV", "Developers")
def blocks = jira.linkType("Blocks", "blocks", "is blocked by")
def team = jira.customField("Team", "textfield", [])
def st = { name -> jira.status(name).id }
def transitionNames = ["Linked", "Linked status", "User", "Field required", "Field changed", "Single value", "Comment",
            "Link validator", "Link status validator", "Parent status", "User validator"]
jira.workflow("CV", ["Open", "In Progress", "Done"], transitionNames.collect { [it, "*", "Done"] } + [["Start", "Open", "In Progress"]])
jira.useWorkflow("CV", "CV")
def create = { Map fields = [:] -> jira.createIssue("admin", [project: "CV", issuetype: "Task", summary: "an issue"] + fields).key }
def show = { String label, result -> println "${label}: ${result}" }

// ---- conditions: the licence gate (no licence in the stand-in) lets the transition through; the check itself runs behind it
def conditionArgs = { transition -> jira.workflows.getAction("CV", transition).restriction.conditions[0].conditions[-1].args }
def check = { Class type, String transition, String key, String user ->
    jira.loginAs(user)
    def issue = jira.issue(key)
    jira.container.create(type).doPassesCondition([issue: issue, originalissueobject: issue,
            context: new BasicWorkflowContext(jira.user(user).key)], conditionArgs(transition), null)
}

// Linked issues: at least one "blocks" link to an issue whose summary says "backend"
jira.addModule("CV", "Linked", "LinkedIssuesCondition", [selectedLinkType: "outward:${blocks.id}", minLinkedIssues: "1",
        maxLinkedIssues: "", conditionMode: "requireLinks", checkAllLinkedIssues: "no",
        groovyExpression: "linkedIssue.summary.contains('backend')"])
def a = create(), b = create(summary: "backend work"), c = create()
jira.link("admin", a, "Blocks", b)
show "linked issues, blocks a backend issue", check(LinkedIssuesCondition, "Linked", a, "admin")
show "linked issues, no link", check(LinkedIssuesCondition, "Linked", c, "admin")
show "gated condition without licence lets the transition through", jira.transition("admin", c, "Linked")

// Linked issues status: every blocked issue is In Progress
jira.addModule("CV", "Linked status", "LinkedIssuesStatusCondition", [selectedLinkType: "outward:${blocks.id}",
        issue_statuses: [st("In Progress")], conditionMode: "all-in-status"])
show "linked status, blocked issue Open", check(LinkedIssuesStatusCondition, "Linked status", a, "admin")
jira.transition("admin", b, "Start")
show "linked status, blocked issue In Progress", check(LinkedIssuesStatusCondition, "Linked status", a, "admin")

// User: the current user is in group "approvers"
jira.addModule("CV", "User", "GenericUserCondition", [fromUserType: "currentUser", conditionMode: "all-user-condition",
        groupsToCheck: "approvers"])
show "user condition, alice (approver)", check(GenericUserCondition, "User", a, "alice")
show "user condition, bob", check(GenericUserCondition, "User", a, "bob")
// reversed, on the user of a field: the assignee is not the reporter
jira.addModule("CV", "User", "GenericUserCondition", [fromUserType: "userField", userField: "assignee", conditionMode: "all-user-condition",
        isReporter: "yes", reverse: "yes"])
show "user condition, assignee is the reporter", check(GenericUserCondition, "User", create(assignee: "admin"), "bob")
show "user condition, assignee is not the reporter", check(GenericUserCondition, "User", create(assignee: "alice"), "bob")
// from a script, any of the users (watcher, or a name starting with "a")
jira.addModule("CV", "User", "GenericUserCondition", [fromUserType: "currentUser", conditionMode: "any-user-condition",
        isWatcher: "yes", usersConditionScript: "user.name.startsWith('a')"])
show "user condition by script, alice", check(GenericUserCondition, "User", a, "alice")
show "user condition by script, bob", check(GenericUserCondition, "User", a, "bob")
// the current user voted on the issue
jira.addModule("CV", "User", "GenericUserCondition", [fromUserType: "currentUser", conditionMode: "all-user-condition", isVoter: "yes"])
jira.issues.addVote(jira.user("alice"), jira.issue(a))
show "user condition, alice voted", check(GenericUserCondition, "User", a, "alice")
show "user condition, bob did not vote", check(GenericUserCondition, "User", a, "bob")

// ---- validators: through the transition
// Field required
jira.addModule("CV", "Field required", "FieldRequiredValidator", [field: team.id, errorMessage: "%field% is required"])
def d = create()
show "field required, Team empty", jira.transition("admin", d, "Field required")
show "field required, Team set on the transition screen", jira.transition("admin", d, "Field required", null, [Team: "Core"])

// validators without a factory get their args as an imported workflow gives them
def validatorArgs = { transition -> jira.workflows.getAction("CV", transition).validators[-1].args }

// Field changed: the priority must be changed on the transition screen
jira.addModule("CV", "Field changed", "FieldChangedValidator", [:])
validatorArgs("Field changed").fieldKey = "priority"
def e = create()
show "field changed, priority unchanged", jira.transition("admin", e, "Field changed")
show "field changed, priority changed", jira.transition("admin", e, "Field changed", null, [priority: "High"])

// Field has single value: labels
jira.addModule("CV", "Single value", "FieldHasSingleValueValidator", [:])
validatorArgs("Single value").fieldKey = "labels"
show "single value, two labels", jira.transition("admin", create(labels: ["x", "y"]), "Single value")
show "single value, one label", jira.transition("admin", create(labels: ["x"]), "Single value")

// Comment required, except from approvers
jira.addModule("CV", "Comment", "CommentRequiredValidator", [:])
validatorArgs("Comment").hidGroupsList = "approvers@@"
show "comment required, bob without comment", jira.transition("bob", create(), "Comment")
show "comment required, bob with comment", jira.transition("bob", create(), "Comment", "done", null)
show "comment required, alice (approver) without comment", jira.transition("alice", create(), "Comment")

// Linked issues validator: the issue must block an issue
jira.addModule("CV", "Link validator", "IssueLinkingValidator", [selectedLinkType: "outward:${blocks.id}",
        errorMessage: "Link a blocked issue", minLinkedIssues: "1", maxLinkedIssues: "", validatorMode: "requireLinks"])
def f = create()
show "linked issues validator, no link", jira.transition("admin", f, "Link validator")
jira.link("admin", f, "Blocks", b)
show "linked issues validator, blocks an issue", jira.transition("admin", f, "Link validator")

// Linked issues status validator: the blocked issues must be Done
jira.addModule("CV", "Link status validator", "LinkedIssuesStatusValidator", [selectedLinkType: "outward:${blocks.id}",
        issue_statuses: [st("Done")], conditionMode: "all-in-status", errorMessage: "Blocked issues must be Done"])
show "linked status validator, blocked issue In Progress", jira.transition("admin", a, "Link status validator")
jira.transition("admin", b, "Linked")
show "linked status validator, blocked issue Done", jira.transition("admin", a, "Link status validator")

// Parent status: a sub-task's parent must be In Progress
jira.addModule("CV", "Parent status", "ParentStatusValidator", [issue_statuses: [st("In Progress")]])
def parent = create()
def sub = jira.createIssue("admin", [project: "CV", issuetype: "Sub-task", summary: "a sub-task", parent: parent]).key
show "parent status, parent Open", jira.transition("admin", sub, "Parent status")
jira.transition("admin", parent, "Start")
show "parent status, parent In Progress", jira.transition("admin", sub, "Parent status")

// User validator: the current user must be in the project role Developers
jira.addModule("CV", "User validator", "GenericUserValidator", [fromUserType: "currentUser", conditionMode: "all-user-condition",
        rolesToCheck: String.valueOf(jira.projects.getProjectRole("Developers").id), errorMessage: "Only developers"])
show "user validator, bob", jira.transition("bob", create(), "User validator")
show "user validator, alice (developer)", jira.transition("alice", create(), "User validator")

// With a link made on the transition screen ("requireNewLinks": only links made now count)
jira.addModule("CV", "Link validator", "IssueLinkingValidator", [selectedLinkType: "outward:${blocks.id}",
        errorMessage: "Link a blocked issue now", minLinkedIssues: "1", maxLinkedIssues: "", validatorMode: "requireNewLinks"])
def g = create()
jira.link("admin", g, "Blocks", c)
show "new link required, none made on the screen", jira.transition("admin", g, "Link validator")
show "new link required, one made on the screen", jira.transition("admin", g, "Link validator", null,
        [issuelinks: "issuelinks", "issuelinks-linktype": "blocks", "issuelinks-issues": [b]])
println "links of ${g} afterwards: " + jira.links.getOutwardLinks(jira.issue(g).id)*.destinationObject*.key
