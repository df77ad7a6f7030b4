// A sample run through the example host: `jira` is the stand-in Jira (jira.standin.Host) with JMWE loaded.
jira.admin("admin")
jira.user("alice")

// An admin sets JMWE's preferences; a plain user is refused
println "prefs as admin: " + jira.rest("admin", "POST", "/prefs/throwExceptions", "ALL").status
println "prefs as alice: " + jira.rest("alice", "POST", "/prefs/throwExceptions", "NONE").status
println "ConfigurePage throwExceptions: " + jira.action("admin", "JMWEConfigure", [:]).action.throwExceptions

// A shared script created over REST shows on the SharedScripts page
jira.rest("admin", "POST", "/shared-scripts", [key: "greeting", code: "return 'hello'", description: "says hello"])
println "shared scripts: " + jira.action("admin", "JMWESharedScripts", [:]).action.sharedScripts*.name
println "GET /shared-scripts/greeting: " + jira.rest("admin", "GET", "/shared-scripts/greeting", null).json

// JMWE modules on a workflow's transitions, run by taking the transitions
jira.project("WF", "Workflow project", "admin")
jira.workflow("Simple", ["To Do", "Doing", "Done"], [["Start", "To Do", "Doing"], ["Finish", "Doing", "Done"], ["Reopen", "*", "To Do"]])
jira.useWorkflow("WF", "Simple")
jira.addModule("Simple", "Finish", "GroovyValidator", [groovyExpression: "issue.get('description') != null", errorMessage: "A description is required"])
jira.addModule("Simple", "Start", "CommentIssueFunction", [value: 'Started: ${issue.get("summary")}', valueType: "template"])
jira.addModule("Simple", "Start", "GroovyFunction", [groovyExpression: 'issue.setFieldValue("summary", issue.get("summary") + " (started)")'])
def issue = jira.createIssue("alice", [project: "WF", issuetype: "Task", summary: "Build it"])
println jira.transition("alice", issue.key, "Start")
println "summary: " + jira.issue(issue.key).summary + ", comments: " + jira.comments(issue.key)*.body
println jira.transition("alice", issue.key, "Finish")
jira.editIssue("alice", issue.key, [description: "done properly"])
println jira.transition("alice", issue.key, "Finish")
