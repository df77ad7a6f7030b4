// The script tester's REST resource /groovy, run by an administrator through the example host.
jira.admin("admin")
jira.user("alice"); jira.user("bob")
jira.project("SUP", "Support", "alice")
def first = jira.createIssue("alice", [project: "SUP", issuetype: "Bug", summary: "Printer jams", assignee: "bob"])
def second = jira.createIssue("alice", [project: "SUP", issuetype: "Task", summary: "Order paper"])
jira.link("alice", first.key, "Blocks", second.key)

println "syntax ok: " + jira.rest("admin", "POST", "/groovy/syntax", [sourceCode: "issue.summary.toUpperCase()"]).json
println "syntax broken: " + jira.rest("admin", "POST", "/groovy/syntax", [sourceCode: "issue.summary.toUpperCase("]).json
println "template syntax: " + jira.rest("admin", "POST", "/groovy/template/syntax", [sourceCode: "Summary: \${issue.summary"]).json
println "test as alice: " + jira.rest("alice", "POST", "/groovy/test", [sourceCode: "1"]).status

def test = { Map input -> jira.rest("admin", "POST", "/groovy/test", input).json }
println "issue variables: " + test([sourceCode: "issue.summary + ' blocks ' + linkedIssue.key + ' (' + linkTypeName + ')'",
                                    issueKeys: [issue: first.key, linkedIssue: second.key]])
println "global: " + test([sourceCode: "greeting + ', ' + issue.assignee.name", issueKeys: [issue: first.key],
                           globals: [greeting: "'Hello ' + issue.key"]])
println "iterator: " + test([sourceCode: "it.summary", issueKeys: [issue: first.key], iteratorScript: "issue.getLinkedIssues()"])
println "allowChanges: " + test([sourceCode: "issue.setFieldValue('priority', 'High'); log.info('raised'); issue.key",
                                 issueKeys: [issue: first.key], allowChanges: true])
println "  priority now: " + jira.issue(first.key).priority.name + ", history: " + jira.history(first.key)
println "jql template: " + test([sourceCode: 'project = ${issue.projectObject.key} AND issuetype = Task', language: "jql-groovy-template",
                                 issueKeys: [issue: first.key]])
println "unknown issue: " + test([sourceCode: "issue.key", issueKeys: [issue: "SUP-999"]])
def linkedIssues = "/groovy/linkedIssues/${first.key}?linkTypeId=${jira.linkType('Blocks', 'blocks', 'is blocked by').id}&linkDirection=outward"
println "linkedIssues as alice, SUP's lead: " + jira.rest("alice", "GET", linkedIssues, null).json
println "linkedIssues as bob, who can't browse SUP: " + jira.rest("bob", "GET", linkedIssues, null).status
def info = jira.rest("admin", "GET", "/groovy/classinfo/com.atlassian.jira.issue.Issue", null).json
println "classinfo: " + info.name + ", JMWE extension methods: " + info.methods.findAll { it.ours }.name.unique().sort()
println "field-info: " + jira.rest("admin", "GET", "/groovy/field-info", null).json.findAll { it.id in ['summary', 'assignee', 'fixVersions'] }
jira.rest("admin", "POST", "/shared-scripts", [key: "Greeting", code: "def hello(String who) { 'Hello ' + who }", description: "greets"])
println "shared script as a class: " + test([sourceCode: "new Greeting().hello(issue.reporter.name)", issueKeys: [issue: first.key]]).result
